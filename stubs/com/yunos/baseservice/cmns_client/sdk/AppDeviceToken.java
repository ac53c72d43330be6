// Stand-in for the YunOS CMNS push client SDK's device-token callback. Only the called members.
package com.yunos.baseservice.cmns_client.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface AppDeviceToken extends IInterface {
    void getAppDeviceToken(String token, String error) throws RemoteException;

    abstract class Stub extends Binder implements AppDeviceToken {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
