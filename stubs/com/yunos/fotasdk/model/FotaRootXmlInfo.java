/*
 * Stand-in for the FOTA client library's update record (com.yunos.fotasdk, not available): what the
 * update server answered for one device, built by OsUpdateXmlService from the server's XML reply.
 */
package com.yunos.fotasdk.model;

import java.util.ArrayList;
import java.util.List;

public class FotaRootXmlInfo {

    private boolean hasUpdate;
    private String systemVersion;
    private String updateInfoText;
    private List<SystemAppXmlInfo> systemAppXmlInfos = new ArrayList<SystemAppXmlInfo>();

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
}
