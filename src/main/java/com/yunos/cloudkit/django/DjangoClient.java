package com.yunos.cloudkit.django;

import com.yunos.cloudkit.django.api.impl.FileApi;
import com.yunos.cloudkit.django.exception.DjangoClientException;
import com.yunos.cloudkit.django.module.resp.FilesDownResp;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * A client of the Django file service for one device.
 */
public interface DjangoClient {
    FileApi getFileApi();

    /**
     * Sends the request signed with the service token and secret.
     */
    HttpResponse execute(HttpUriRequest request) throws IOException, DjangoClientException;

    /**
     * Lets go of a download's connection; a null response is ignored.
     */
    void release(FilesDownResp resp);

    /**
     * The local time corrected by the server's clock.
     */
    long getCorrectServerTime() throws DjangoClientException;
}
