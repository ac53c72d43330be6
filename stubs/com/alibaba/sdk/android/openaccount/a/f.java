// Stand-in for the Alibaba SDK (sign-in, RPC, plugins): only the members the app calls.
package com.alibaba.sdk.android.openaccount.a;

import com.alibaba.sdk.android.openaccount.model.OpenAccountSession;
import com.alibaba.sdk.android.openaccount.tokenlogin.TokenLoginRunnable;

import standin.signin.SignIn;

/** The success end of a token login: hands the new open-account session to the login callback. */
public class f implements Runnable {
    private final TokenLoginRunnable mLogin;

    public f(TokenLoginRunnable login) {
        mLogin = login;
    }

    @Override
    public void run() {
        mLogin.callback.onSuccess((OpenAccountSession) SignIn.OPEN.session());
    }
}
