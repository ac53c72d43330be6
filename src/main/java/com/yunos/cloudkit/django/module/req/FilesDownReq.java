/*
 * Names the single file to download by its server file id.
 */
package com.yunos.cloudkit.django.module.req;

public class FilesDownReq {
    private final String fileId;

    public FilesDownReq(String fileId) {
        this.fileId = fileId;
    }

    public String getFileId() {
        return fileId;
    }
}
