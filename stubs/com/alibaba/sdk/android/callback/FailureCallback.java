// Stand-in for the Alibaba SDK (sign-in, RPC, plugins): only the members the app calls.
package com.alibaba.sdk.android.callback;

public interface FailureCallback {
    void onFailure(int code, String msg);
}
