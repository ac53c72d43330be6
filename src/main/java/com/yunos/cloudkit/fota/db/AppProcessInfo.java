package com.yunos.cloudkit.fota.db;

/**
 * The download record of one package of an update: where its file is kept.
 */
public class AppProcessInfo {

    private String packageName;
    private String localFile;

    public AppProcessInfo(String packageName, String localFile) {
        this.packageName = packageName;
        this.localFile = localFile;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getLocalFile() {
        return localFile;
    }
}
