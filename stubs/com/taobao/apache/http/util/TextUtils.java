/*
 * Stand-in for the httpcore copy shaded into the Taobao SDK (com.taobao.apache.http), which can't
 * be had. It hands on to org.apache.http.util.TextUtils, with the members the SDK calls.
 */
package com.taobao.apache.http.util;

public final class TextUtils {
    private TextUtils() {
    }

    public static boolean isEmpty(CharSequence s) {
        return org.apache.http.util.TextUtils.isEmpty(s);
    }
}
