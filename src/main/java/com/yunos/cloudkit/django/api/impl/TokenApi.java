package com.yunos.cloudkit.django.api.impl;

import com.yunos.cloudkit.django.exception.DjangoClientException;
import com.yunos.cloudkit.django.module.resp.TokenResp;

/**
 * The Django service token of the signed-in account, from the cloud.
 */
public interface TokenApi {
    TokenResp getToken(boolean forceUpdate);

    String getTokenString() throws DjangoClientException;
}
