// Stand-in for the YunOS CMNS push client SDK's send-result callback. Only the called members.
package com.yunos.baseservice.cmns_client.sdk;

import android.os.IInterface;
import android.os.RemoteException;

public abstract class MessageResult implements IInterface {
    public abstract void sendSuccess(int code) throws RemoteException;

    public abstract void sendError(String error) throws RemoteException;

    public abstract void sendOver() throws RemoteException;
}
