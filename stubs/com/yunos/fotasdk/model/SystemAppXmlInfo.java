/*
 * Stand-in for the FOTA client library's package entry (com.yunos.fotasdk, not available): one file of
 * an update as the update server lists it (package name, download URL, size in bytes, MD5).
 */
package com.yunos.fotasdk.model;

public class SystemAppXmlInfo {

    private String packageName;
    private String url;
    private long size;
    private String md5;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
