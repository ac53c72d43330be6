// Stand-in for the Alibaba SDK (sign-in, RPC, plugins): only the members the app calls.
package com.alibaba.sdk.android.login.callback;

import com.alibaba.sdk.android.callback.FailureCallback;
import com.alibaba.sdk.android.session.model.Session;

public interface LoginCallback extends FailureCallback {
    void onSuccess(Session session);
}
