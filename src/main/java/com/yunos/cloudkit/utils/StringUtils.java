package com.yunos.cloudkit.utils;

import android.content.Context;
import android.text.TextUtils;

import com.yunos.cloudkit.init.CloudKitProfile;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return TextUtils.isEmpty(str);
    }

    /**
     * Text of a string resource in the SDK's context; "" before the SDK has a context.
     */
    public static String getResourceString(int resId) {
        Context ctx = CloudKitProfile.instance().getContext();
        return ctx != null ? ctx.getString(resId) : "";
    }
}
