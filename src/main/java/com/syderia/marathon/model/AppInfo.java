/*
 * A plain holder with no logic. packageName identifies the app, appName and icon are for display,
 * and notice is the on/off flag.
 */
package com.syderia.marathon.model;

import android.graphics.drawable.Drawable;

/**
 * One installed app in the message centre list, and whether its notifications go to the watch.
 */
public class AppInfo {
    private String packageName;
    private Drawable icon;
    private String appName;
    /**
     * Stays false until setNotice is called.
     */
    private boolean notice;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public boolean isNotice() {
        return notice;
    }

    public void setNotice(boolean notice) {
        this.notice = notice;
    }
}
