/*
 * Small helpers used by the scanner's screens. They check for and launch installed apps, open web
 * pages in the library's screen or a browser, copy to the clipboard, and make addresses in a text
 * tappable. Most failures are logged or returned as false rather than thrown.
 */
package com.cyrarex.kakalib.util;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.cyrarex.kakalib.KakaLibWebActivity;

public class KaKaLibUtils {
    private static final String TAG = "KaKaLibUtils";

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which is
     * turned into false.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openApp(Context context, String packageName) {
        // A null intent means the package has no launcher entry, so it is only logged.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            KakaLibLog.Loge(TAG, "no launch intent for " + packageName);
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Opens the Kaka app's download page in the library's web screen.
     */
    public static void openHuoyanDownloadPage(Context context) {
        // The address comes from a string resource found by name at runtime.
        String url = context.getString(KakaLibResourceUtil.getStringIdByName(context, "kakalib_huoyan_download_url"));
        context.startActivity(new Intent(context, KakaLibWebActivity.class).setData(Uri.parse(url)));
    }

    public static boolean copyTextToClipboard(Context context, String text) {
        try {
            // Any exception, such as a missing clipboard service, returns false instead of
            // failing.
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText(null, text));
            return true;
        } catch (Exception e) {
            KakaLibLog.Loge(TAG, "copy failed: " + e);
            return false;
        }
    }

    /**
     * Shows the text with its web addresses as links that can be tapped.
     */
    public static void setTextViewFilterUrl(Context context, TextView textView, String text) {
        textView.setText(text);
        // Linkify runs after setText because it marks the text already set, and the movement
        // method makes the marked links react to taps.
        Linkify.addLinks(textView, Linkify.WEB_URLS);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void openAnUrlByBrowser(Context context, String url) {
        try {
            // Without an app for the address, the ActivityNotFoundException is only logged.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            KakaLibLog.Loge(TAG, "no browser for " + url);
        }
    }
}
