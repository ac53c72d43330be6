// Stand-in for the Alibaba SDK (sign-in, RPC, plugins): only the members the app calls.
package com.alibaba.sdk.android.openaccount.impl.a;

import standin.signin.SignIn;

/** Runs work on the main thread. */
public class e {
    public static void postUITask(Runnable task) {
        SignIn.later(task);
    }
}
