// Stand-in for the Alibaba SDK (sign-in, RPC, plugins): only the members the app calls.
package com.alibaba.sdk.android.callback;

public interface InitResultCallback extends FailureCallback {
    void onSuccess();
}
