package com.cyrarex.kakalib.util;

/**
 * Page and click tracking of the library's screens. The events go to the log.
 */
public class UserTrackHelper {
    private static final String TAG = "UserTrack";

    public static void onButtonClick(String name) {
        KakaLibLog.Logd(TAG, "click " + name);
    }

    public static void onCreatePage(String page) {
        KakaLibLog.Logd(TAG, "create " + page);
    }

    public static void onResumePage(String page) {
        KakaLibLog.Logd(TAG, "resume " + page);
    }

    public static void onPausePage(String page) {
        KakaLibLog.Logd(TAG, "pause " + page);
    }

    public static void onDestroyPage(String page) {
        KakaLibLog.Logd(TAG, "destroy " + page);
    }
}
