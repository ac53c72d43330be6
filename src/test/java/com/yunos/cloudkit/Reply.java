package com.yunos.cloudkit;

import com.yunos.cloudkit.api.callback.AddStrategyCallback;
import com.yunos.cloudkit.api.callback.BindingListener;
import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.OnResultCallback;
import com.yunos.cloudkit.api.callback.SendDataCallback;
import com.yunos.cloudkit.api.callback.UploadCloudDataCallback;
import com.yunos.cloudkit.devices.api.DeviceConnectListener;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.group.api.GetGroupMembersCallback;
import com.yunos.cloudkit.group.api.GroupMember;
import com.yunos.cloudkit.init.CloudKitResultCallback;
import com.yunos.cloudkit.init.YunOSCloudKit;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Records the outcome of an SDK call, whichever callback type it takes: the code it is given (0 for
 * a plain success, the state for a connect) and the data with it. onSuccess(int) keeps the number
 * both as the code and as the data (a strategy's id).
 */
public class Reply extends SendDataCallback implements CallCloudCallback, OnResultCallback, UploadCloudDataCallback,
        AddStrategyCallback, BindingListener, GetGroupMembersCallback, DeviceConnectListener, CloudKitResultCallback {
    public volatile Integer code = null;
    public volatile String data = null;
    public volatile List<GroupMember> members = null;
    public volatile int calls = 0;

    public Reply() {
        this(0);
    }

    /** A send of the given category. */
    public Reply(int category) {
        super(category);
    }

    public Reply(int category, int timeout) {
        super(category, timeout);
    }

    private void got(int c, String d) {
        data = d;
        code = c;
        calls++;
    }

    public void onSuccess(String result) {
        got(0, result);
    }

    public void onSuccess(int c) {
        got(c, String.valueOf(c));
    }

    public void onSuccess(List<GroupMember> list) {
        members = list;
        got(0, null);
    }

    public void onSuccess() {
        got(0, null);
    }

    public void onFail(int c) {
        got(c, null);
    }

    public void onFailure(String message, int c) {
        got(c, message);
    }

    public void onResult(int c) {
        got(c, null);
    }

    public void onSendSuccess(int c) {
        got(c, null);
    }

    public void onSendError(String error) {
        got(-1, error);
    }

    public void onConnecting(DeviceConnection conn) {
    }

    public void onDisconnected(DeviceConnection conn) {
        got(DeviceConnection.DEVICE_DISCONNECTED, null);
    }

    public void onConnected(DeviceConnection conn, int state) {
        got(state, null);
    }

    /** The SDK half of YunOSCloudKit.asyncInit, recorded here. */
    public YunOSCloudKit.CloudKitInitResultCallback sdkHalf() {
        return new YunOSCloudKit.CloudKitInitResultCallback() {
            public void onFailure(String message, int c) {
                Reply.this.onFailure(message, c);
            }

            public void onSuccess() {
                Reply.this.onSuccess();
            }
        };
    }

    /** Waits for the outcome and returns its code. */
    public int await() throws Exception {
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return code != null;
            }
        });
        return code;
    }
}
