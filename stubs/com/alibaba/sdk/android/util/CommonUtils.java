// Stand-in for the Alibaba SDK (sign-in, RPC, plugins): only the members the app calls.
package com.alibaba.sdk.android.util;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.callback.FailureCallback;

import standin.signin.SignIn;

public class CommonUtils {
    public static void onFailure(final FailureCallback callback, final ResultCode code) {
        SignIn.later(new Runnable() {
            public void run() {
                callback.onFailure(code.code, code.message);
            }
        });
    }
}
