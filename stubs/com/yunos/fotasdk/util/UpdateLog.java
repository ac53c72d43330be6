/*
 * Stand-in for the FOTA client library's logger (com.yunos.fotasdk, not available).
 */
package com.yunos.fotasdk.util;

import android.util.Log;

public class UpdateLog {

    private static final String TAG = "FotaSdk";

    public static boolean DEBUG = true;

    public static void d(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    public static void e(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }
}
