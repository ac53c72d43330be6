package com.cyrarex.kakalib.util;

import android.content.Context;

/**
 * The title bar of the library's screens.
 */
public class KakaLibTitleBarHelper {

    public static int getLeftButtonId(Context context) {
        return KakaLibResourceUtil.getIdByName(context, "kakalib_titlebar_left", 0);
    }
}
