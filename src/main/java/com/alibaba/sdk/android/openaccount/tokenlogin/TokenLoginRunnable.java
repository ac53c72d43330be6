/*
 * Logs in with a token on a worker thread. The token goes out through an RPC call and the reply is
 * converted into a login result. A success reply that carries login data is passed to
 * refreshWhenLogin, and a task built from this runnable is posted to the UI thread. Every other
 * outcome reports SYSTEM_EXCEPTION to the callback.
 */
package com.alibaba.sdk.android.openaccount.tokenlogin;

import android.app.Activity;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.model.Result;
import com.alibaba.sdk.android.openaccount.callback.LoginCallback;
import com.alibaba.sdk.android.openaccount.model.LoginResult;
import com.alibaba.sdk.android.openaccount.util.OpenAccountUtils;
import com.alibaba.sdk.android.openaccount.util.RpcUtils;
import com.alibaba.sdk.android.util.CommonUtils;

public final class TokenLoginRunnable implements Runnable {
    final Activity activity;
    final String   token;
    public final LoginCallback callback;

    TokenLoginRunnable(Activity activity, String token, LoginCallback callback){
        this.activity = activity;
        this.token = token;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Result<LoginResult> result = OpenAccountUtils
                .toLoginResult(RpcUtils.pureInvoke("token", token, "openaccountloginbytoken"));

        // All three checks must hold: a success flag with a code other than 1, or with no login
        // data, still counts as a failure.
        if(result.isSuccess() && result.code == 1 &&
                result.data.loginSuccessResult != null){
            com.alibaba.sdk.android.openaccount.impl.a.f
                    .refreshWhenLogin(OpenAccountUtils.changeToLoginResultData(result.data.loginSuccessResult));
            // Passing this runnable lets the UI-thread task reach the public callback field.
            com.alibaba.sdk.android.openaccount.impl.a.e.postUITask(new com.alibaba.sdk.android.openaccount.a.f(this));
        }else{
            CommonUtils.onFailure(callback, ResultCode.SYSTEM_EXCEPTION);
        }
    }
}
