/*
 * Stand-in for the FOTA client library's package entry (com.yunos.fotasdk, not available): one file of
 * an update as the update server lists it (package name, download URL, size in bytes, MD5).
 */
package com.yunos.fotasdk.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SystemAppXmlInfo implements Parcelable {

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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(url);
        dest.writeLong(size);
        dest.writeString(md5);
    }

    public static final Creator<SystemAppXmlInfo> CREATOR = new Creator<SystemAppXmlInfo>() {
        @Override
        public SystemAppXmlInfo createFromParcel(Parcel in) {
            SystemAppXmlInfo info = new SystemAppXmlInfo();
            info.packageName = in.readString();
            info.url = in.readString();
            info.size = in.readLong();
            info.md5 = in.readString();
            return info;
        }

        @Override
        public SystemAppXmlInfo[] newArray(int size) {
            return new SystemAppXmlInfo[size];
        }
    };
}
