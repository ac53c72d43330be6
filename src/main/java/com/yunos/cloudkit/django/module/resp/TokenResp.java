/*
 * Result of a token request: the DjangoResp code and message plus the token, null until set.
 */
package com.yunos.cloudkit.django.module.resp;

import com.yunos.cloudkit.django.module.Token;

public class TokenResp extends DjangoResp {
    private Token token;

    public Token getToken() {
        return token;
    }

    public void setToken(Token token) {
        this.token = token;
    }
}
