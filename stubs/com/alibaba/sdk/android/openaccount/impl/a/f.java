// Stand-in for the Alibaba SDK (sign-in, RPC, plugins): only the members the app calls.
package com.alibaba.sdk.android.openaccount.impl.a;

import standin.signin.SignIn;

/** The open account's session keeper. */
public class f {
    /** Takes the session of a login answer; the signed-in account must be the one it names. */
    public static void refreshWhenLogin(Object loginData) {
        if (SignIn.OPEN.session() == null) {
            throw new IllegalStateException("no open account session for " + loginData);
        }
    }
}
