/*
 * Passes the SDK's log messages to android.util.Log at five levels, and the one-argument Error
 * logs under LogConst.TAG_CLOUDKIT.
 */
package com.yunos.cloudkit.tools;

import android.util.Log;

/**
 * The SDK's logger: android.util.Log with the SDK tag for messages that give none.
 */
public class CKLOG {

    public static void Debug(String tag, String msg) {
        // String.valueOf turns a null message into the text "null", so a null never reaches Log.
        Log.d(tag, String.valueOf(msg));
    }

    public static void Info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void Warning(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void Verbose(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void Error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void Error(String msg) {
        Error(LogConst.TAG_CLOUDKIT, msg);
    }
}
