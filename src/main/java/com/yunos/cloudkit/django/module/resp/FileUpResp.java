package com.yunos.cloudkit.django.module.resp;

/**
 * Answer to an upload; rapid when the server already held a file with the same MD5.
 */
public class FileUpResp extends DjangoResp {
    private boolean rapid;
    private DjangoFileInfoResp fileInfo;

    public boolean isRapid() {
        return rapid;
    }

    public DjangoFileInfoResp getFileInfo() {
        return fileInfo;
    }
}
