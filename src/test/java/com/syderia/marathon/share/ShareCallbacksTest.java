/*
 * Checks through the package manager and Robolectric that both share callback screens sit where
 * the share SDKs look for them, then launches each one and expects it to be finishing right after
 * setup, so neither stays on screen.
 */
package com.syderia.marathon.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * WeChat returns to <package>.wxapi.WXEntryActivity and Weibo to the activity of the package that
 * takes its answer action; both land on the app's callback screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareCallbacksTest {
    @Test
    public void theShareCallbacksAreWhereTheShareSdkLooksForThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // The name is built from the application id at run time, so this entry must be an alias
        // whose targetActivity is the share package's WXEntryActivity; getActivityInfo throws
        // NameNotFoundException when the entry is absent.
        ActivityInfo wx = pm.getActivityInfo(new ComponentName(app, app.getPackageName() + ".wxapi.WXEntryActivity"), 0);
        assertEquals(WXEntryActivity.class.getName(), wx.targetActivity);
        assertTrue(wx.exported);
        // setPackage limits resolution to this app, so an activity in another installed app that
        // takes the same action cannot satisfy the check.
        Intent weibo = new Intent("com.sina.weibo.sdk.action.ACTION_SDK_REQ_ACTIVITY").setPackage(app.getPackageName());
        assertEquals(WBShareActivity.class.getName(), pm.resolveActivity(weibo, 0).activityInfo.name);
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
        // The same intent is handed to WBShareActivity, so it starts the way a resolved request
        // would start it.
        assertTrue(Robolectric.buildActivity(WBShareActivity.class, weibo).setup().get().isFinishing());
    }
}
