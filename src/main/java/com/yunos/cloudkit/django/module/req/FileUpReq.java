/*
 * Holds one upload's input: the file and its progress listener, both fixed when built, plus an
 * extension and an MD5 text that stay null until their setters are called.
 */
package com.yunos.cloudkit.django.module.req;

import com.yunos.cloudkit.django.io.TransferredListener;

import java.io.File;

public class FileUpReq {
    private final File file;
    private final TransferredListener listener;
    private String ext;
    private String md5;

    public FileUpReq(File file, TransferredListener listener) {
        this.file = file;
        this.listener = listener;
    }

    public File getFile() {
        return file;
    }

    public TransferredListener getListener() {
        return listener;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
