package com.yunos.cloudkit.fota;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The update's own settings (download dirs), one preferences file shared by the service and the
 * update screen.
 */
public class SharedPreferenceUtils {

    private static final String NAME = "fota_update";

    private final SharedPreferences preferences;

    public SharedPreferenceUtils(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public void removeShared(String key) {
        preferences.edit().remove(key).commit();
    }
}
