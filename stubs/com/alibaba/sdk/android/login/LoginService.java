// Stand-in for the Alibaba SDK (sign-in, RPC, plugins): only the members the app calls.
package com.alibaba.sdk.android.login;

import android.app.Activity;
import android.webkit.CookieSyncManager;

import com.alibaba.sdk.android.login.callback.LoginCallback;
import com.alibaba.sdk.android.login.callback.LogoutCallback;
import com.alibaba.sdk.android.session.SessionListener;
import com.alibaba.sdk.android.session.model.Session;

import java.util.Map;

import standin.signin.SignIn;

/** Signs the stand-in account in and out; every answer comes later on the main thread. */
public class LoginService {
    private SessionListener mListener;

    public Session getSession() {
        return SignIn.TAOBAO.session();
    }

    public void setSessionListener(SessionListener listener) {
        mListener = listener;
    }

    /** The sign-in page is a web page: its cookie store is set up as a WebView does. */
    public void showLogin(Activity activity, final LoginCallback callback) {
        CookieSyncManager.createInstance(activity);
        SignIn.later(new Runnable() {
            public void run() {
                SignIn.TAOBAO.signIn();
                changed();
                callback.onSuccess(getSession());
            }
        });
    }

    public void showQrCodeLogin(Activity activity, Map<String, String> params, LoginCallback callback) {
        showLogin(activity, callback);
    }

    /** Confirms a QR login for the account signed in here; refused when nobody is. */
    public void showQrLoginConfirm(Activity activity, Map<String, String> params, final LoginCallback callback) {
        SignIn.later(new Runnable() {
            public void run() {
                if (getSession() != null) {
                    callback.onSuccess(getSession());
                } else {
                    callback.onFailure(10004, "not logged in");
                }
            }
        });
    }

    public void logout(Activity activity, final LogoutCallback callback) {
        SignIn.later(new Runnable() {
            public void run() {
                SignIn.TAOBAO.signOut();
                changed();
                callback.onSuccess();
            }
        });
    }

    private void changed() {
        if (mListener != null) {
            mListener.onStateChanged(getSession());
        }
    }
}
