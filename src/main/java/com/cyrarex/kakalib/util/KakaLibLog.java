/*
 * Forwards debug, info and error messages, with their tags, unchanged to the matching Android log
 * levels.
 */
package com.cyrarex.kakalib.util;

import android.util.Log;

/**
 * The library's logging, on the Android log.
 */
public class KakaLibLog {

    public static void Logd(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void Logi(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void Loge(String tag, String msg) {
        Log.e(tag, msg);
    }
}
