/*
 * Drives a BluetoothDeviceConnection to a Watch over BleLink. Before each test the SDK is started,
 * Bluetooth is enabled and the connection is waited on until it reports connected; after each test
 * it is disconnected. Tests cover Alipay binding, where the watch is asked first and then the bind
 * page opens, gated by the installed Alipay version. They also cover a send timeout, sends on a
 * lost link, and DeviceLog's polling of the watch's track log into analytics. installAlipay puts a
 * package of a given version into the shadow package manager; trackRequests picks category-8
 * frames the watch received by their content msg.
 */
package com.yunos.cloudkit.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.ut.mini.UTAnalytics;
import com.yunos.cloudkit.Host;
import com.yunos.cloudkit.Reply;
import com.yunos.cloudkit.api.callback.SendDataCallback;
import com.yunos.cloudkit.devices.api.AlipayBinder;
import com.yunos.cloudkit.devices.api.BindType;
import com.yunos.cloudkit.devices.api.DeviceConnectListener;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.impl.BluetoothDeviceConnection;
import com.yunos.cloudkit.devices.impl.DeviceImpl;
import com.yunos.cloudkit.init.CloudKitProfile;
import com.yunos.cloudkit.utils.DeviceLog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import standin.watch.Watch;

@RunWith(RobolectricTestRunner.class)
public class BleWatchTest {
    static final String ADDRESS = "00:11:22:AA:BB:CD";

    Watch watch;
    BluetoothDeviceConnection conn;
    /**
     * One Reply per test, shared by the Alipay tests as the bind result callback.
     */
    final Reply onResult = new Reply();

    @Before
    public void connect() throws Exception {
        Host.startSdk();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        watch = Watch.all().get(0);
        conn = (BluetoothDeviceConnection) new DeviceImpl(ADDRESS, BindType.BINDER_BLE, null).getDefaultDeviceConnection();
        final AtomicInteger state = new AtomicInteger();
        // The connection must be opened before BleLink.connect, which looks for the GATT client
        // this call creates.
        conn.connectToDevice(new DeviceConnectListener() {
            public void onConnecting(DeviceConnection c) {
                state.set(DeviceConnection.DEVICE_CONNECTING);
            }

            public void onDisconnected(DeviceConnection c) {
                state.set(DeviceConnection.DEVICE_DISCONNECTED);
            }

            public void onConnected(DeviceConnection c, int s) {
                state.set(s);
            }
        });
        BleLink.connect(ADDRESS, watch);
        // Waits until onConnected reports DEVICE_CONNECTED; connecting and disconnected states
        // keep the wait going.
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return state.get() == DeviceConnection.DEVICE_CONNECTED;
            }
        });
    }

    @After
    public void disconnect() {
        conn.disconnectFromDevice();
        // Idling runs whatever the disconnect posted, so nothing carries over into the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void installAlipay(int versionCode) {
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        alipay.versionCode = versionCode;
        alipay.applicationInfo = new ApplicationInfo();
        alipay.applicationInfo.packageName = alipay.packageName;
        shadowOf(Host.app().getPackageManager()).installPackage(alipay);
    }

    @Test
    public void alipayBindAsksTheWatchThenOpensTheBindPage() throws Exception {
        installAlipay(80);
        Activity activity = Host.activity();
        conn.getAlipayBinder().bindAlipay(activity, onResult);

        // The watch must have been asked to authorise the bind with this SDK's device id before
        // the result 210003.
        assertEquals(210003, onResult.await());
        assertEquals(CloudKitProfile.instance().getDeviceId(), watch.bindAuth("alipay"));
        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("alipays://platformapi/startapp?appId=20000523", page.intent.getDataString());
        // The bind page is started for a result with request code 204.
        assertEquals(204, page.requestCode);
    }

    @Test
    public void alipayStateGatesTheBindPageByTheInstalledVersion() throws Exception {
        AlipayBinder binder = conn.getAlipayBinder();
        Activity activity = Host.activity();
        binder.bindAlipay(activity, onResult);
        // With no Alipay installed the result is 210001 and no page is started.
        assertEquals(210001, onResult.await());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Version 78 gives 210002 and version 79 gives 0, so 79 is the lowest version this binder
        // accepts here.
        installAlipay(78);
        assertEquals(210002, binder.GetAlipayState());
        installAlipay(79);
        assertEquals(0, binder.GetAlipayState());
    }

    @Test
    public void unansweredSendTimesOutAndALostLinkRefusesSends() throws Exception {
        Reply cb = new Reply(99, 1000);
        conn.sendData(new JSONObject().put("cmd", "get"), 99, cb);
        // The watch never answers this "get", so moving the looper 1000 ms ahead ends the send
        // with -1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(-1, (int) cb.code);

        conn.disconnectFromDevice();
        shadowOf(Looper.getMainLooper()).idle();
        conn.getAlipayBinder().bindAlipay(Host.activity(), onResult);
        // not connected (-9) is not one of the codes Alipay binding passes on
        assertEquals(-10000, (int) onResult.code);
    }

    @Test
    public void trackLogGoesToAnalyticsIsAcknowledgedAndPolledAgain() throws Exception {
        // Two lines are queued on the watch; they must reach analytics as one LOGS value joined by
        // a newline.
        watch.logTrack("07:00 start");
        watch.logTrack("07:42 10.0 km");
        DeviceLog.getInstance().getDeviceLog(conn);
        final List<Map<String, String>> hits = UTAnalytics.getInstance().getTracker("YOUR_UT_TRACKER_ID").hits();
        final int before = hits.size();
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return hits.size() > before;
            }
        });
        Map<String, String> hit = hits.get(hits.size() - 1);
        assertEquals("wear_event_track_label", hit.get("event"));
        assertEquals("07:00 start\n07:42 10.0 km", hit.get("LOGS"));

        // the ack, then a new fetch 5 s later that finds the log emptied by the ack
        long deadline = System.currentTimeMillis() + 10000;
        // The second fetch runs on a real timer, so the loop both idles the looper and sleeps in
        // real time, for 10 s at most.
        while (trackRequests("").size() < 2 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Exactly one ack is sent and two plain fetches are made, and analytics gets only one new
        // hit because the second fetch finds the log empty.
        assertEquals(1, trackRequests("ack").size());
        assertEquals(2, trackRequests("").size());
        assertEquals(before + 1, hits.size());
    }

    @Test
    public void trackReplyWithoutContentEndsPolling() throws Exception {
        // Every send is answered at once with a reply that has no content; with no assertion, the
        // test passes as long as getDeviceLog returns without throwing.
        DeviceLog.getInstance().getDeviceLog(new BluetoothDeviceConnection(new DeviceImpl(ADDRESS, BindType.BINDER_BLE, null)) {
            public void sendData(JSONObject payload, int category, SendDataCallback cb) {
                cb.onSuccess("{\"seq\":1,\"category\":8}");
            }
        });
    }

    @Test
    public void trackLogPollingKeepsOneTimerThread() throws Exception {
        // The singleton is cleared so no timer from an earlier test is reused, and the existing
        // threads are noted so only new ones are counted.
        ReflectionHelpers.setStaticField(DeviceLog.class, "instance", null);
        final Set<Thread> before = Thread.getAllStackTraces().keySet();
        // Two EMPTY_LOG calls in a row must still leave just one new timer thread.
        DeviceLog.getInstance().timerOperation(DeviceLog.EMPTY_LOG, conn);
        DeviceLog.getInstance().timerOperation(DeviceLog.EMPTY_LOG, conn);
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                int timers = 0;
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    // The thread is matched by class name because java.util.TimerThread is not
                    // public.
                    if (!before.contains(t) && t.getClass().getName().equals("java.util.TimerThread")) {
                        timers++;
                    }
                }
                return timers == 1;
            }
        });
        // Cancels the timer so its thread does not outlive the test.
        DeviceLog.getInstance().timerOperation(DeviceLog.CANCEL_TIMER, conn);
    }

    private List<JSONObject> trackRequests(String msg) {
        List<JSONObject> found = new java.util.ArrayList<JSONObject>();
        for (JSONObject frame : watch.received()) {
            JSONObject content = frame.optJSONObject("content");
            // optString returns "" when msg is absent, so trackRequests("") matches frames with no
            // msg as well as frames with an empty one.
            if (frame.optInt("category") == 8 && content != null && msg.equals(content.optString("msg"))) {
                found.add(frame);
            }
        }
        return found;
    }
}
