package com.syderia.marathon.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DataUtils {

    /**
     * Metres as kilometres with two decimals: 12345 gives "12.35".
     */
    public static String mToKm(float metres) {
        return String.format("%.2f", metres / 1000f);
    }

    /**
     * Seconds per kilometre as m'ss": 273 gives "4'33\"".
     */
    public static String paceString(int secondsPerKm) {
        return String.format("%d'%02d\"", secondsPerKm / 60, secondsPerKm % 60);
    }

    /**
     * A speed in metres per second as the pace of a kilometre: 3.66 gives "4'33\"", and no speed
     * gives "-".
     */
    public static String speedToPace(float metresPerSecond) {
        return metresPerSecond > 0 ? paceString((int) (1000f / metresPerSecond)) : "-";
    }

    /**
     * A run's duration as hours:minutes:seconds: 3725 gives "01:02:05".
     */
    public static String secondToTimeString(int seconds) {
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * A total time in hours with one decimal: 5400 gives "1.5".
     */
    public static String secondToTimeString2(long seconds) {
        return String.format("%.1f", seconds / 3600f);
    }

    /**
     * Unix seconds in the given date pattern, or "yyyy-MM-dd HH:mm:ss" when the pattern is null.
     */
    public static String longToString(long seconds, String pattern) {
        return new SimpleDateFormat(pattern == null ? "yyyy-MM-dd HH:mm:ss" : pattern).format(new Date(seconds * 1000L));
    }

    public static boolean isInstall(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
