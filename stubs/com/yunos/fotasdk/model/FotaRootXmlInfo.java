/*
 * Stand-in for the FOTA client library's update record (com.yunos.fotasdk, not available): what the
 * update server answered for one device, built by OsUpdateXmlService from the server's XML reply.
 */
package com.yunos.fotasdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class FotaRootXmlInfo implements Parcelable {

    private boolean hasUpdate;
    private String systemVersion;
    private String updateInfoText;
    private List<SystemAppXmlInfo> systemAppXmlInfos = new ArrayList<SystemAppXmlInfo>();

    public FotaRootXmlInfo() {
    }

    public boolean isHasUpdate() {
        return hasUpdate;
    }

    public void setHasUpdate(boolean hasUpdate) {
        this.hasUpdate = hasUpdate;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public void setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
    }

    public String getUpdateInfoText() {
        return updateInfoText;
    }

    public void setUpdateInfoText(String updateInfoText) {
        this.updateInfoText = updateInfoText;
    }

    public List<SystemAppXmlInfo> getSystemAppXmlInfos() {
        return systemAppXmlInfos;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(hasUpdate ? 1 : 0);
        dest.writeString(systemVersion);
        dest.writeString(updateInfoText);
        dest.writeTypedList(systemAppXmlInfos);
    }

    public static final Creator<FotaRootXmlInfo> CREATOR = new Creator<FotaRootXmlInfo>() {
        @Override
        public FotaRootXmlInfo createFromParcel(Parcel in) {
            FotaRootXmlInfo info = new FotaRootXmlInfo();
            info.hasUpdate = in.readInt() != 0;
            info.systemVersion = in.readString();
            info.updateInfoText = in.readString();
            in.readTypedList(info.systemAppXmlInfos, SystemAppXmlInfo.CREATOR);
            return info;
        }

        @Override
        public FotaRootXmlInfo[] newArray(int size) {
            return new FotaRootXmlInfo[size];
        }
    };
}
