/*
 * Checks the message center screen, which lists launchable apps and lets the user tick the ones
 * whose notifications are chosen. The choices are stored as a JSON array under appdata in the
 * application's aCache. setUp registers four launcher apps with the shadow package manager, sets
 * one as the default SMS package and stores one earlier choice. The first test grants
 * notification-listener access through the secure setting before building the screen. The second
 * test leaves access out and checks the toast and the delayed move to the settings.
 */
package com.syderia.marathon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.ListView;

import com.syderia.aliwearapp.R;
import com.syderia.marathon.MarathonApplication;
import com.syderia.marathon.App;
import com.syderia.marathon.adapter.MsgCenterAdapter;
import com.yunos.cloudkit.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
@RunWith(RobolectricTestRunner.class)
public class MsgCenterActivityTest {
    MarathonApplication ma;

    /**
     * Each app needs a package, an activity and a MAIN/LAUNCHER filter on that activity, so a
     * launcher-intent query on the shadow package manager returns it.
     */
    void installLauncherApp(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(ma.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(ma.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(ma.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    @Before
    public void setUp() throws Exception {
        ma = App.start();
        installLauncherApp("com.whatsapp", "WhatsApp");
        installLauncherApp("com.tencent.mm", "WeChat");
        installLauncherApp("com.example.sms", "Messages");
        installLauncherApp("com.example.notes", "Notes");
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        // The earlier choice: one object whose packageName is the first installed app.
        ma.aCache.put("appdata", new JSONArray().put(new JSONObject().put("packageName", "com.whatsapp")));
    }

    @Test
    public void listsTheKnownAppsMarksTheChosenAndATickStoresTheChoice() throws Exception {
        // The value names this app's listener service, so the screen finds notification access
        // granted.
        Settings.Secure.putString(ma.getContentResolver(), "enabled_notification_listeners",
                "com.syderia.aliwearapp/com.syderia.marathon.service.NotificationCollectorService");
        MsgCenterActivity activity = Robolectric.buildActivity(MsgCenterActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.listview);
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                // The adapter fills after setup, so the wait ends as soon as the first row
                // appears.
                return list.getAdapter().getCount() > 0;
            }
        });
        MsgCenterAdapter adapter = (MsgCenterAdapter) list.getAdapter();
        // Rows are looked up by app name, because their order is not asserted.
        Map<String, Integer> rows = new HashMap<String, Integer>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.put(adapter.getItem(i).getAppName(), i);
        }
        // Four apps are installed, but the list must hold exactly three distinct names.
        assertEquals(3, rows.size());
        assertTrue(adapter.getItem(rows.get("WhatsApp")).isNotice());
        // The stored choice is marked, while the default SMS app is listed but unmarked.
        assertFalse(adapter.getItem(rows.get("Messages")).isNotice());
        CheckBox wechat = (CheckBox) adapter.getView(rows.get("WeChat"), null, list).findViewById(R.id.cb_status);
        assertFalse(wechat.isChecked());

        // The tick adds the package to the stored array, which then holds both packages.
        wechat.performClick();
        JSONArray chosen = ma.aCache.getAsJSONArray("appdata");
        assertEquals(2, chosen.length());
        String stored = chosen.toString();
        assertTrue(stored, stored.contains("\"com.whatsapp\"") && stored.contains("\"com.tencent.mm\""));
        // With access granted, three seconds of looper time pass without any screen being started.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutNotificationAccessItSaysSoAndOpensTheSettings() throws Exception {
        MsgCenterActivity activity = Robolectric.buildActivity(MsgCenterActivity.class).setup().get();
        // Without the listener setting, the screen shows the toast at once and starts nothing yet.
        assertEquals(activity.getString(R.string.open_app_read_write_rule), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The settings screen opens only after a delay, so two seconds of looper time are run
        // before checking the started intent.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(activity).getNextStartedActivity().getAction());
    }
}
