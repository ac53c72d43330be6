package com.yunos.cloudkit;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.yunos.fotasdk.model.FotaRootXmlInfo;

/**
 * The firmware update service's binder interface (what aidl makes of IUpdateService.aidl). The int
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
        static final int TRANSACTION_checkUpdate = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_checkUpdate2 = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getUpdateInfo = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_registerListener = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_unregisterListener = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_cancelDownload = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_download = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_verify = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_install = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_getServiceStatus = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_getProgress = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_delDownloadApp = IBinder.FIRST_CALL_TRANSACTION + 11;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IUpdateService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IUpdateService) {
                return (IUpdateService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_checkUpdate || code > TRANSACTION_delDownloadApp) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            int result;
            switch (code) {
            case TRANSACTION_getUpdateInfo:
                FotaRootXmlInfo info = getUpdateInfo();
                reply.writeNoException();
                if (info != null) {
                    reply.writeInt(1);
                    info.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            case TRANSACTION_registerListener:
                registerListener(data.readString(), IUpdateServiceListener.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            case TRANSACTION_unregisterListener:
                unregisterListener(data.readString(), IUpdateServiceListener.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            case TRANSACTION_checkUpdate:
                result = checkUpdate();
                break;
            case TRANSACTION_checkUpdate2:
                result = checkUpdate2();
                break;
            case TRANSACTION_cancelDownload:
                result = cancelDownload();
                break;
            case TRANSACTION_download:
                result = download();
                break;
            case TRANSACTION_verify:
                result = verify();
                break;
            case TRANSACTION_install:
                result = install();
                break;
            case TRANSACTION_getServiceStatus:
                result = getServiceStatus();
                break;
            case TRANSACTION_getProgress:
                result = getProgress();
                break;
            default:
                result = delDownloadApp();
                break;
            }
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        private static class Proxy implements IUpdateService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private int callInt(int code) throws RemoteException {
                Parcel reply = call(code, start());
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            private Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private void listenerCall(int code, String key, IUpdateServiceListener listener) throws RemoteException {
                Parcel data = start();
                data.writeString(key);
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                call(code, data).recycle();
            }

            @Override
            public int checkUpdate() throws RemoteException {
                return callInt(TRANSACTION_checkUpdate);
            }

            @Override
            public int checkUpdate2() throws RemoteException {
                return callInt(TRANSACTION_checkUpdate2);
            }

            @Override
            public FotaRootXmlInfo getUpdateInfo() throws RemoteException {
                Parcel reply = call(TRANSACTION_getUpdateInfo, start());
                try {
                    return reply.readInt() != 0 ? FotaRootXmlInfo.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void registerListener(String key, IUpdateServiceListener listener) throws RemoteException {
                listenerCall(TRANSACTION_registerListener, key, listener);
            }

            @Override
            public void unregisterListener(String key, IUpdateServiceListener listener) throws RemoteException {
                listenerCall(TRANSACTION_unregisterListener, key, listener);
            }

            @Override
            public int cancelDownload() throws RemoteException {
                return callInt(TRANSACTION_cancelDownload);
            }

            @Override
            public int download() throws RemoteException {
                return callInt(TRANSACTION_download);
            }

            @Override
            public int verify() throws RemoteException {
                return callInt(TRANSACTION_verify);
            }

            @Override
            public int install() throws RemoteException {
                return callInt(TRANSACTION_install);
            }

            @Override
            public int getServiceStatus() throws RemoteException {
                return callInt(TRANSACTION_getServiceStatus);
            }

            @Override
            public int getProgress() throws RemoteException {
                return callInt(TRANSACTION_getProgress);
            }

            @Override
            public int delDownloadApp() throws RemoteException {
                return callInt(TRANSACTION_delDownloadApp);
            }
        }
    }
}
