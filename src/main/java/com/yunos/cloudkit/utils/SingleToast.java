package com.yunos.cloudkit.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * One toast for all messages: a new message replaces the one on show.
 */
public class SingleToast {
    private static Toast toast;

    public static void show(Context context, String msg) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        toast.show();
    }
}
