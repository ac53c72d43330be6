// Stand-in for the Alibaba SDK (sign-in, RPC, plugins): only the members the app calls.
package com.alibaba.sdk.android.openaccount.ui;

import android.app.Activity;

import com.alibaba.sdk.android.openaccount.callback.LoginCallback;
import com.alibaba.sdk.android.openaccount.model.OpenAccountSession;
import com.alibaba.sdk.android.openaccount.ui.callback.QrConfirmLoginCallback;

import java.util.Map;

import standin.signin.SignIn;

/** The open-account screens: each signs the stand-in account in and answers later on the main thread. */
public class OpenAccountUIService {
    /**
     * No screen is shown in this stub: every show method below signs the account in directly,
     * where the real service opens its own page in the given activity.
     */
    private void signIn(final LoginCallback callback) {
        SignIn.later(new Runnable() {
            public void run() {
                SignIn.OPEN.signIn();
                callback.onSuccess((OpenAccountSession) SignIn.OPEN.session());
            }
        });
    }

    public void showLogin(Activity activity, LoginCallback callback) {
        signIn(callback);
    }

    public void showNoPasswordLogin(Activity activity, LoginCallback callback) {
        signIn(callback);
    }

    public void showRegister(Activity activity, LoginCallback callback) {
        signIn(callback);
    }

    public void showResetPassword(Activity activity, LoginCallback callback) {
        signIn(callback);
    }

    public void showQrLoginConfirm(Activity activity, Map<String, String> params, final QrConfirmLoginCallback callback) {
        SignIn.later(new Runnable() {
            public void run() {
                if (SignIn.OPEN.session() != null) {
                    callback.onSuccess();
                } else {
                    callback.onFailure(10004, "not logged in");
                }
            }
        });
    }
}
