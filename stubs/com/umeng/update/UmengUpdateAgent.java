// Stand-in for the Umeng update SDK's UmengUpdateAgent (an outside SDK that asks its update server
// whether a newer build of the app exists). That server can't be had, so the check always finds
// no update.
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {
    private static boolean updateOnlyWifi = true;

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
        updateOnlyWifi = onlyWifi;
    }

    public static void update(Context context) {
        Log.i("UmengUpdateAgent", "update check for " + context.getPackageName() + " (only wifi: " + updateOnlyWifi + "): no update");
    }
}
