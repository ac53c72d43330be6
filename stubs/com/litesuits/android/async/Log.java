// Stand-in for the litesuits library's log helper (an outside library not on Maven Central):
// writes to the Android log.
package com.litesuits.android.async;

public class Log {
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
