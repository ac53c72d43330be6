// Stand-in for the YunOS CMNS push client SDK's client interface (the client runs in this
// process, see com.yunos.baseservice.cmns_client.client.CmnsService). Only the called members.
package com.yunos.baseservice.cmns_client.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface CmnsAndroidClientSDK extends IInterface {
    boolean isConnected() throws RemoteException;

    String getDeviceId() throws RemoteException;

    void getAppDeviceToken(String appKey, AppDeviceToken callback) throws RemoteException;

    void sendAppData(String appKey, String tag, String data, MessageResult result) throws RemoteException;

    void initConnectionBySign(String appKey, String appSecret) throws RemoteException;

    void sendP2PData(String destPackage, String destAppKey, String destDeviceToken, String data,
            MessageResult result) throws RemoteException;

    abstract class Stub extends Binder implements CmnsAndroidClientSDK {
        /** The client object itself when it lives in this process, else null. */
        public static CmnsAndroidClientSDK asInterface(IBinder binder) {
            return (binder instanceof CmnsAndroidClientSDK) ? (CmnsAndroidClientSDK) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
