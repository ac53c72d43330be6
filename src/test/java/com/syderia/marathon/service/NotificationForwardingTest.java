/*
 * Checks that NotificationCollectorService and NotificationService forward notifications from a
 * chosen package to the bound watch and drop others. setUp signs in, connects and binds a watch,
 * then performs a second start. After that start it marks WECHAT as chosen in ma.aCache under
 * "appdata", installs that package with a label, and counts the watch messages already there. Each
 * test hands notifications or accessibility events straight to a service. It then reads what Watch
 * received for App.CUUID, keeping only category 1003001 messages that arrived after setUp.
 */
package com.syderia.marathon.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.accessibility.AccessibilityEvent;

import com.syderia.marathon.MarathonApplication;
import com.syderia.marathon.App;
import com.yunos.cloudkit.Host;
import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.cmns.CmnsProxy;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.api.DeviceManager;
import com.yunos.cloudkit.devices.impl.DeviceManagerImpl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.watch.Watch;

/**
 * The two notification services forward a chosen app's notifications to the bound watch in a
 * process started for them alone (the login screen never ran). The test does the host's part: it
 * creates each service and hands it the notification or event.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationForwardingTest {
    /**
     * Passed to DeviceManager.createDevice to make the watch that setUp connects and binds.
     */
    static final String JSON_QR = "{\"mid\":1021,\"id\":\"860000000000001\"}";
    static final String WECHAT = "com.tencent.mm";

    MarathonApplication ma;
    int before;

    /** A process start: the SDK's memory is gone, what it stored is kept; returns when the push channel is up. */
    static MarathonApplication start() throws Exception {
        // Nulling the static sInstance means the next App.start cannot reuse the device manager
        // object left by the previous start.
        ReflectionHelpers.setStaticField(DeviceManagerImpl.class, "sInstance", null);
        MarathonApplication ma = App.start();
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return CmnsProxy.instance().isCmnsConnected();
            }
        });
        return ma;
    }

    @Before
    public void setUp() throws Exception {
        start();
        // Login, connect and bind return status codes. Checking each one makes setUp fail at the
        // step where pairing breaks.
        assertEquals(0, Host.login(AccountManager.instance()));
        Device watch = DeviceManager.instance().createDevice(JSON_QR);
        assertEquals(DeviceConnection.DEVICE_CONNECTED, Host.connect(watch));
        assertEquals(0, Host.bind(watch));

        // In the second start only stored state remains, and ma.device must already be the bound
        // watch.
        ma = start();
        assertNotNull(ma.device);
        // The chosen list is a JSON array of objects with a packageName, and WECHAT is its only
        // entry.
        ma.aCache.put("appdata", new JSONArray().put(new JSONObject().put("packageName", WECHAT)));
        PackageInfo info = new PackageInfo();
        info.packageName = WECHAT;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = WECHAT;
        info.applicationInfo.nonLocalizedLabel = "WeChat";
        // The label set here is the appName the tests expect in forwarded messages.
        shadowOf(ma.getPackageManager()).installPackage(info);
        // Messages the watch already holds are skipped by notifications() from here on.
        before = notifications().size();
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    /** The notifications the watch got in this test. */
    List<JSONObject> notifications() {
        List<JSONObject> got = new ArrayList<JSONObject>();
        for (JSONObject msg : Watch.byCuuid(App.CUUID).received()) {
            if (msg.optInt("category") == 1003001) {
                got.add(msg.optJSONObject("content"));
            }
        }
        // Drops the first before messages: with before 3 and 5 collected, the last 2 remain. min
        // turns a shorter list into an empty sublist instead of an exception.
        return got.subList(Math.min(before, got.size()), got.size());
    }

    void awaitNotifications(final int n) throws Exception {
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return notifications().size() >= n;
            }
        });
        // Once at least n have arrived, waits 100 ms more so that an extra, unwanted message has
        // time to show up, then requires exactly n.
        Thread.sleep(100);
        assertEquals(n, notifications().size());
    }

    static StatusBarNotification posted(String pkg, String title, String text, boolean ongoing, long time) {
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "chat")
                .setContentTitle(title).setContentText(text).setOngoing(ongoing).build();
        // Uses id 1, a null tag, uid 10000 and zero initial pid and score. time is the post time
        // in milliseconds, and the tests space their posts 1000 apart.
        return new StatusBarNotification(pkg, pkg, 1, null, 10000, 0, 0, n, Process.myUserHandle(), time);
    }

    @Test
    public void listenerSendsAChosenAppsNotificationOnceConnectedAndNotOthers() throws Exception {
        NotificationCollectorService service = Robolectric.setupService(NotificationCollectorService.class);
        // The connection is still down when the first notification is posted, yet the test expects
        // it to be delivered.
        assertFalse(ma.device.getDefaultDeviceConnection().isConnected());
        StatusBarNotification chat = posted(WECHAT, "Anna", "See you at the start", false, 1000000L);
        service.onNotificationPosted(chat);
        awaitNotifications(1);
        JSONObject got = notifications().get(0);
        assertEquals("notification", got.getString("type"));
        assertEquals("Anna", got.getString("title"));
        assertEquals("See you at the start", got.getString("content"));
        assertEquals("WeChat", got.getString("appName"));
        assertEquals(WECHAT, got.getString("packageName"));
        // The icon field is present and empty.
        assertEquals("", got.getString("icon"));

        // Of these four posts, only the last reaches the watch. The repeat of chat, the ongoing
        // one and the one from an unchosen package are each dropped.
        service.onNotificationPosted(chat);
        service.onNotificationPosted(posted(WECHAT, "Call", "ongoing call", true, 1001000L));
        service.onNotificationPosted(posted("com.example.other", "Other", "not chosen", false, 1002000L));
        service.onNotificationPosted(posted(WECHAT, "Anna", "Running late", false, 1003000L));
        awaitNotifications(2);
        assertEquals("Running late", notifications().get(1).getString("content"));
    }

    @Test
    public void aNotificationWithOnlyTickerTextPostedTwiceInASecondIsSentOnce() throws Exception {
        NotificationCollectorService service = Robolectric.setupService(NotificationCollectorService.class);
        service.onNotificationPosted(posted(WECHAT, "Anna", "See you at the start", false, 1000000L));
        awaitNotifications(1);
        // This notification has no content text, only ticker text, and the ticker text is expected
        // as the content. The same object is posted twice, and only one copy may arrive.
        StatusBarNotification chat = posted(WECHAT, "Anna", null, false, 1001000L);
        chat.getNotification().tickerText = "Anna: Running late";
        service.onNotificationPosted(chat);
        service.onNotificationPosted(chat);
        awaitNotifications(2);
        assertEquals("Anna: Running late", notifications().get(1).getString("content"));
    }

    @Test
    public void accessibilityPathSendsAChosenAppsEventOnOlderAndroid() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to 17 so that NotificationService takes its accessibility path. The
        // finally block restores the real value even if the wait fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 17);
        try {
            NotificationService service = Robolectric.setupService(NotificationService.class);
            // Called by hand before any event arrives.
            service.onServiceConnected();
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
            event.setPackageName(WECHAT);
            event.getText().add("Anna: See you at the start");
            service.onAccessibilityEvent(event);
            awaitNotifications(1);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        JSONObject got = notifications().get(0);
        assertEquals("Anna", got.getString("title"));
        // The event text is split at the first colon. The part before is the title, and the rest,
        // with its leading space kept, is the content.
        assertEquals(" See you at the start", got.getString("content"));
        assertEquals("WeChat", got.getString("appName"));
        assertEquals(WECHAT, got.getString("packageName"));
    }
}
