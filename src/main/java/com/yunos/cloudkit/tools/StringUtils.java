package com.yunos.cloudkit.tools;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import com.yunos.cloudkit.init.CloudKitProfile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * String and parameter helpers of the SDK.
 */
public class StringUtils {
    private static final String TAG = "StringUtils";

    public static boolean isEmpty(String str) {
        return TextUtils.isEmpty(str);
    }

    /**
     * True when any of the parameters is empty; the empty one is logged with where.
     */
    public static boolean isOneParamEmpty(String where, String... params) {
        for (int i = 0; i < params.length; i++) {
            if (TextUtils.isEmpty(params[i])) {
                CKLOG.Error(TAG, where + ": parameter " + i + " is empty");
                return true;
            }
        }
        return false;
    }

    public static boolean isParamsAllEmpty(String... params) {
        for (String p : params) {
            if (!TextUtils.isEmpty(p)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the stream to its end as UTF-8 and closes it.
     */
    public static String streamToStr(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try {
            int n;
            while ((n = is.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            is.close();
        }
        return out.toString("UTF-8");
    }

    /**
     * Name of the process this code runs in, from the running processes by pid.
     */
    public static String getCurProcessName(Context context) {
        int pid = Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am.getRunningAppProcesses() : null;
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return Build.VERSION.SDK_INT >= 28 ? Application.getProcessName() : context.getPackageName();
    }

    public static String getResourceString(int resId) {
        Context ctx = CloudKitProfile.instance().getContext();
        return ctx != null ? ctx.getString(resId) : "";
    }

    public static boolean isNumber(String str) {
        return str != null && str.matches("-?\\d+");
    }

    /**
     * Logs every entry of the map.
     */
    public static void travelMap(Map<String, Object> map) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            CKLOG.Debug(TAG, entry.getKey() + " = " + entry.getValue());
        }
    }

    /**
     * True for a bare Bluetooth MAC address such as "00:11:22:AA:BB:CC".
     */
    public static boolean isStringWearMacAddr(String str) {
        return str != null && str.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}");
    }
}
