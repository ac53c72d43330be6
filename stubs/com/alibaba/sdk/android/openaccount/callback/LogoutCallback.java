// Stand-in for the Alibaba SDK (sign-in, RPC, plugins): only the members the app calls.
package com.alibaba.sdk.android.openaccount.callback;

import com.alibaba.sdk.android.callback.FailureCallback;

public interface LogoutCallback extends FailureCallback {
    void onSuccess();
}
