package com.yunos.cloudkit.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.yunos.cloudkit.Host;
import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.devices.api.DeviceCaptiveNetwork;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import standin.watch.Watch;

@RunWith(RobolectricTestRunner.class)
public class DeviceCaptiveNetworkTest {
    final DeviceCaptiveNetwork network = new DeviceCaptiveNetwork(Host.app());
    final AtomicInteger code = new AtomicInteger(1);
    final AtomicReference<String> answer = new AtomicReference<String>();

    final CallCloudCallback callback = new CallCloudCallback() {
        public void onSuccess(String data) {
            answer.set(data);
            code.set(0);
        }

        public void onFail(int responseCode) {
            code.set(responseCode);
        }
    };

    static void wifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    /** Lets the 2 s pauses between sends pass at once until the send loop has ended. */
    void passSendPauses() throws Exception {
        for (int i = 0; i < 400; i++) {
            Thread sender = ReflectionHelpers.getField(network, "mCaptiveThread");
            if (sender == null) {
                return;
            }
            sender.interrupt();
            Thread.sleep(10);
        }
    }

    @After
    public void end() throws Exception {
        passSendPauses();
    }

    @Test
    public void watchJoinsTheWifiAndAnswers() throws Exception {
        wifi(true);
        Watch.wifiInRange("Track-AP", "s3cret");
        network.captiveNetworkWithWifiPassword("Track-AP", "s3cret", callback);
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return code.get() != 1;
            }
        });
        assertEquals(0, code.get());
        assertEquals("Track-AP", new JSONObject(answer.get()).getString("ssid"));
        assertEquals("Track-AP", Watch.all().get(0).joinedWifi());
    }

    @Test
    public void noWifiFailsAtOnce() throws Exception {
        wifi(false);
        network.captiveNetworkWithWifiPassword("Track-AP", "s3cret", callback);
        assertEquals(-45, code.get());
    }

    @Test
    public void noAnswerAfterTwentySendsFails() throws Exception {
        wifi(true);
        network.captiveNetworkWithWifiPassword("Track-AP", "wrong", callback);
        passSendPauses();
        assertEquals(-46, code.get());
    }

    @Test
    public void cancelEndsTheAttemptWithoutAResult() throws Exception {
        wifi(true);
        network.captiveNetworkWithWifiPassword("Track-AP", "wrong", callback);
        network.cancelCaptiveNetwork();
        passSendPauses();
        assertEquals(1, code.get());
        assertNull(answer.get());
    }
}
