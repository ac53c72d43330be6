package com.yunos.cloudkit.django.module.resp;

import org.apache.http.HttpResponse;

/**
 * Answer to a download; on success the response's entity streams the file.
 */
public class FilesDownResp extends DjangoResp {
    private HttpResponse resp;

    public HttpResponse getResp() {
        return resp;
    }

    public void setResp(HttpResponse resp) {
        this.resp = resp;
    }
}
