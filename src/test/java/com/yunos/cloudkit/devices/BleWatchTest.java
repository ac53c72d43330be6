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
import com.yunos.cloudkit.api.callback.OnResultCallback;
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

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import standin.watch.Watch;

@RunWith(RobolectricTestRunner.class)
public class BleWatchTest {
    static final String ADDRESS = "00:11:22:AA:BB:CD";

    Watch watch;
    BluetoothDeviceConnection conn;
    final AtomicInteger result = new AtomicInteger(1);

    final OnResultCallback onResult = new OnResultCallback() {
        public void onResult(int code) {
            result.set(code);
        }
    };

    final Callable<Boolean> answered = new Callable<Boolean>() {
        public Boolean call() {
            return result.get() != 1;
        }
    };

    @Before
    public void connect() throws Exception {
        Host.startSdk();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        watch = Watch.all().get(0);
        conn = (BluetoothDeviceConnection) new DeviceImpl(ADDRESS, BindType.BINDER_BLE, null).getDefaultDeviceConnection();
        final AtomicInteger state = new AtomicInteger();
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
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return state.get() == DeviceConnection.DEVICE_CONNECTED;
            }
        });
    }

    @After
    public void disconnect() {
        conn.disconnectFromDevice();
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
        Host.await(answered);

        assertEquals(210003, result.get());
        assertEquals(CloudKitProfile.instance().getDeviceId(), watch.bindAuth("alipay"));
        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("alipays://platformapi/startapp?appId=20000523", page.intent.getDataString());
        assertEquals(204, page.requestCode);
    }

    @Test
    public void alipayStateGatesTheBindPageByTheInstalledVersion() throws Exception {
        AlipayBinder binder = conn.getAlipayBinder();
        Activity activity = Host.activity();
        binder.bindAlipay(activity, onResult);
        Host.await(answered);
        assertEquals(210001, result.get());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        installAlipay(78);
        assertEquals(210002, binder.GetAlipayState());
        installAlipay(79);
        assertEquals(0, binder.GetAlipayState());
    }

    @Test
    public void unansweredSendTimesOutAndALostLinkRefusesSends() throws Exception {
        SendDataCallback cb = new SendDataCallback(99, 1000) {
            public void onSuccess(String data) {
                result.set(0);
            }

            public void onFail(int code) {
                result.set(code);
            }
        };
        conn.sendData(new JSONObject().put("cmd", "get"), 99, cb);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(-1, result.get());

        conn.disconnectFromDevice();
        shadowOf(Looper.getMainLooper()).idle();
        conn.getAlipayBinder().bindAlipay(Host.activity(), onResult);
        // not connected (-9) is not one of the codes Alipay binding passes on
        assertEquals(-10000, result.get());
    }

    @Test
    public void trackLogGoesToAnalyticsIsAcknowledgedAndPolledAgain() throws Exception {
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
        while (trackRequests("").size() < 2 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(1, trackRequests("ack").size());
        assertEquals(2, trackRequests("").size());
        assertEquals(before + 1, hits.size());
    }

    private List<JSONObject> trackRequests(String msg) {
        List<JSONObject> found = new java.util.ArrayList<JSONObject>();
        for (JSONObject frame : watch.received()) {
            JSONObject content = frame.optJSONObject("content");
            if (frame.optInt("category") == 8 && content != null && msg.equals(content.optString("msg"))) {
                found.add(frame);
            }
        }
        return found;
    }
}
