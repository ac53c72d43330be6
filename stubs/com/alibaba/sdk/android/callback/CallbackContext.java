// Stand-in for the Alibaba SDK (sign-in, RPC, plugins): only the members the app calls.
package com.alibaba.sdk.android.callback;

import android.content.Intent;

public class CallbackContext {
    /** The stand-in opens no activity of its own, so no result is ever waited for. */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
