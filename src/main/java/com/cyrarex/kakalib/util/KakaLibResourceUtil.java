package com.cyrarex.kakalib.util;

import android.content.Context;

/**
 * Finds the library's resources by name in the host app's package, so the library needs no R of its
 * own. A name the app does not have gives the fallback id.
 */
public class KakaLibResourceUtil {

    public static int getIdByName(Context context, String name, int fallback) {
        return getByName(context, name, "id", fallback);
    }

    public static int getLayoutIdByName(Context context, String name, int fallback) {
        return getByName(context, name, "layout", fallback);
    }

    public static int getStringIdByName(Context context, String name, int fallback) {
        return getByName(context, name, "string", fallback);
    }

    public static int getStringIdByName(Context context, String name) {
        return getByName(context, name, "string", 0);
    }

    public static int getDrawableIdByName(Context context, String name, int fallback) {
        return getByName(context, name, "drawable", fallback);
    }

    /**
     * Returns the colour value, not its id.
     */
    public static int getColorByName(Context context, String name, int fallback) {
        return context.getResources().getColor(getByName(context, name, "color", fallback));
    }

    private static int getByName(Context context, String name, String type, int fallback) {
        int id = context.getResources().getIdentifier(name, type, context.getPackageName());
        if (id == 0) {
            KakaLibLog.Loge("KakaLibResourceUtil", "no " + type + " named " + name);
            return fallback;
        }
        return id;
    }
}
