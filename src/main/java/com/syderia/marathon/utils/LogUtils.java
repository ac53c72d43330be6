/*
 * Thin wrappers over android.util.Log; the one-argument i logs under the fixed tag "marathon".
 */
package com.syderia.marathon.utils;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "marathon";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
