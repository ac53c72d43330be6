package com.yunos.cloudkit;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.yunos.fotasdk.model.FotaRootXmlInfo;

/**
 * Events of the update service to a client (what aidl makes of IUpdateServiceListener.aidl).
 */
public interface IUpdateServiceListener extends IInterface {

    void onDownloadProgress(int progress) throws RemoteException;

    void onDownloadError(int code, String msg) throws RemoteException;

    void onGotUpdate(FotaRootXmlInfo updateInfo) throws RemoteException;

    void onServiceStatusChange(int status) throws RemoteException;

    abstract class Stub extends Binder implements IUpdateServiceListener {
        private static final String DESCRIPTOR = "com.yunos.cloudkit.IUpdateServiceListener";
        static final int TRANSACTION_onDownloadProgress = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onDownloadError = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onGotUpdate = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onServiceStatusChange = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IUpdateServiceListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IUpdateServiceListener) {
                return (IUpdateServiceListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_onDownloadProgress:
                data.enforceInterface(DESCRIPTOR);
                onDownloadProgress(data.readInt());
                reply.writeNoException();
                return true;
            case TRANSACTION_onDownloadError:
                data.enforceInterface(DESCRIPTOR);
                onDownloadError(data.readInt(), data.readString());
                reply.writeNoException();
                return true;
            case TRANSACTION_onGotUpdate:
                data.enforceInterface(DESCRIPTOR);
                onGotUpdate(data.readInt() != 0 ? FotaRootXmlInfo.CREATOR.createFromParcel(data) : null);
                reply.writeNoException();
                return true;
            case TRANSACTION_onServiceStatusChange:
                data.enforceInterface(DESCRIPTOR);
                onServiceStatusChange(data.readInt());
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IUpdateServiceListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public void onDownloadProgress(int progress) throws RemoteException {
                Parcel data = start();
                data.writeInt(progress);
                call(TRANSACTION_onDownloadProgress, data);
            }

            @Override
            public void onDownloadError(int code, String msg) throws RemoteException {
                Parcel data = start();
                data.writeInt(code);
                data.writeString(msg);
                call(TRANSACTION_onDownloadError, data);
            }

            @Override
            public void onGotUpdate(FotaRootXmlInfo updateInfo) throws RemoteException {
                Parcel data = start();
                if (updateInfo != null) {
                    data.writeInt(1);
                    updateInfo.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                call(TRANSACTION_onGotUpdate, data);
            }

            @Override
            public void onServiceStatusChange(int status) throws RemoteException {
                Parcel data = start();
                data.writeInt(status);
                call(TRANSACTION_onServiceStatusChange, data);
            }
        }
    }
}
