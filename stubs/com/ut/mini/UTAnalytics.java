// Stand-in for the UT analytics SDK (com.ut.mini): records the hits it is given; only the called members.
package com.ut.mini;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class UTAnalytics {
    private static final UTAnalytics INSTANCE = new UTAnalytics();
    private final Map<String, UTTracker> mTrackers = new HashMap<String, UTTracker>();

    public static UTAnalytics getInstance() {
        return INSTANCE;
    }

    /**
     * In this stub this setter and the four below keep nothing, so no setting changes how hits are
     * handled; the real SDK uses these settings.
     */
    public void setContext(Context context) {
    }

    public void setChannel(String channel) {
    }

    public void turnOnDebug() {
    }

    public void setRequestAuthentication(IUTRequestAuthentication authentication) {
    }

    public void setCrashCaughtListener(IUTCrashCaughtListener listener) {
    }

    public synchronized UTTracker getTracker(String appKey) {
        if (!mTrackers.containsKey(appKey)) {
            mTrackers.put(appKey, new UTTracker());
        }
        return mTrackers.get(appKey);
    }
}
