package com.yunos.cloudkit;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.yunos.fotasdk.model.FotaRootXmlInfo;

/**
 * The firmware update service's binder interface, bound in the app's own process. The int
 * results are UpdateService's codes (OK, SERVICE_BUSY, ...) or, for getServiceStatus, its STATUS_*.
 */
public interface IUpdateService extends IInterface {

    int checkUpdate() throws RemoteException;

    int checkUpdate2() throws RemoteException;

    FotaRootXmlInfo getUpdateInfo() throws RemoteException;

    void registerListener(String key, IUpdateServiceListener listener) throws RemoteException;

    void unregisterListener(String key, IUpdateServiceListener listener) throws RemoteException;

    int cancelDownload() throws RemoteException;

    int download() throws RemoteException;

    int verify() throws RemoteException;

    int install() throws RemoteException;

    int getServiceStatus() throws RemoteException;

    int getProgress() throws RemoteException;

    int delDownloadApp() throws RemoteException;

    abstract class Stub extends Binder implements IUpdateService {
        private static final String DESCRIPTOR = "com.yunos.cloudkit.IUpdateService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service runs in the app's own process, so its binder is the Stub itself.
         */
        public static IUpdateService asInterface(IBinder obj) {
            return obj == null ? null : (IUpdateService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
