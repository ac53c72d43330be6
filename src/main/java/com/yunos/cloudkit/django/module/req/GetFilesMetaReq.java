/*
 * Asks for the metadata of a single file, given by its server id.
 */
package com.yunos.cloudkit.django.module.req;

public class GetFilesMetaReq {
    private final String fileId;

    public GetFilesMetaReq(String fileId) {
        this.fileId = fileId;
    }

    public String getFileId() {
        return fileId;
    }
}
