// Stand-in for the Alibaba SDK (sign-in, RPC, plugins): only the members the app calls.
package com.alibaba.sdk.android.openaccount;

import android.app.Activity;

import com.alibaba.sdk.android.openaccount.callback.LoginCallback;
import com.alibaba.sdk.android.openaccount.callback.LogoutCallback;
import com.alibaba.sdk.android.openaccount.model.OpenAccountSession;
import com.alibaba.sdk.android.openaccount.tokenlogin.TokenLoginTask;

import standin.signin.SignIn;

public class OpenAccountService {
    public OpenAccountSession getSession() {
        return (OpenAccountSession) SignIn.OPEN.session();
    }

    public void logout(Activity activity, final LogoutCallback callback) {
        SignIn.later(new Runnable() {
            public void run() {
                SignIn.OPEN.signOut();
                callback.onSuccess();
            }
        });
    }

    /** Signs in with a token issued to the account, through the app's TokenLoginTask. */
    public void tokenLogin(Activity activity, String token, LoginCallback callback) {
        new Thread(new TokenLoginTask(activity, token, callback)).start();
    }
}
