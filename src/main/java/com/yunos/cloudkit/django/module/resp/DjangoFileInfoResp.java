/*
 * Plain holder of one file's record on the server, read through getters for id, name and size;
 * fields start null or zero.
 */
package com.yunos.cloudkit.django.module.resp;

/**
 * What the server holds of a file.
 */
public class DjangoFileInfoResp {
    private String id;
    private String name;
    private long size;
    private String md5;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }
}
