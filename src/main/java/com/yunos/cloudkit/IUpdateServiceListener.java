package com.yunos.cloudkit;

import android.os.IInterface;
import android.os.RemoteException;

import com.yunos.fotasdk.model.FotaRootXmlInfo;

/**
 * Events of the update service to a client in the same process.
 */
public interface IUpdateServiceListener extends IInterface {

    void onDownloadProgress(int progress) throws RemoteException;

    void onDownloadError(int code, String msg) throws RemoteException;

    void onGotUpdate(FotaRootXmlInfo updateInfo) throws RemoteException;

    void onServiceStatusChange(int status) throws RemoteException;
}
