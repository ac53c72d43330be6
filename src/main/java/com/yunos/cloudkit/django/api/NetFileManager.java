package com.yunos.cloudkit.django.api;

import com.yunos.cloudkit.django.api.impl.NetFileManagerImpl;

import java.io.File;

/**
 * Files through the Django file service: upload and download, each in a blocking form and in an
 * async form that runs on its own thread. Callers get the implementation through instance().
 */
public abstract class NetFileManager {
    private static NetFileManager sInstance = null;

    public static synchronized NetFileManager instance() {
        if (sInstance == null) {
            sInstance = new NetFileManagerImpl();
        }
        return sInstance;
    }

    public abstract boolean uploadFile(String cuuid, File file, IdcFileListener listener);

    public abstract String downloadFile(String cuuid, String fileID, IdcFileListener listener);

    public abstract void asyncUploadFile(String cuuid, File file, IdcFileListener listener);

    public abstract void asyncDownloadFile(String cuuid, String fileID, IdcFileListener listener);
}
