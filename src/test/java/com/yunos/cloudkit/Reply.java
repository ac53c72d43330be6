package com.yunos.cloudkit;

import com.yunos.cloudkit.api.callback.AddStrategyCallback;
import com.yunos.cloudkit.api.callback.BindingListener;
import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.OnResultCallback;
import com.yunos.cloudkit.api.callback.UploadCloudDataCallback;
import com.yunos.cloudkit.group.api.GetGroupMembersCallback;
import com.yunos.cloudkit.group.api.GroupMember;

import java.util.List;
import java.util.concurrent.Callable;

/** Records the outcome of an SDK call, whichever callback type it takes. */
public class Reply implements CallCloudCallback, OnResultCallback, UploadCloudDataCallback, AddStrategyCallback,
        BindingListener, GetGroupMembersCallback {
    public volatile Integer code = null;
    public volatile String data = null;
    public volatile List<GroupMember> members = null;
    public volatile int calls = 0;

    private void got(int c, String d) {
        data = d;
        code = c;
        calls++;
    }

    public void onSuccess(String result) {
        got(0, result);
    }

    public void onSuccess(int id) {
        got(0, String.valueOf(id));
    }

    public void onSuccess(List<GroupMember> list) {
        members = list;
        got(0, null);
    }

    public void onFail(int c) {
        got(c, null);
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
