/*
 * Tests DeviceCaptiveNetwork, which sends a Wi-Fi name and password for the watch to join and
 * waits for its confirmation. wifi() sets the shadow Wi-Fi state that the class checks before
 * sending, and Watch.wifiInRange makes a network the watch can join. The sending thread, kept in
 * mCaptiveThread, pauses 2 s between sends; passSendPauses keeps interrupting it until the field
 * is null and runs after every test. The expected outcomes are 0 with the ssid, -45 without Wi-Fi,
 * -46 after unanswered sends, no result after a cancel, and an IOException when the port is taken.
 */
package com.yunos.cloudkit.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.yunos.cloudkit.Host;
import com.yunos.cloudkit.Reply;
import com.yunos.cloudkit.devices.api.DeviceCaptiveNetwork;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.DatagramSocket;

import standin.watch.Watch;

@RunWith(RobolectricTestRunner.class)
public class DeviceCaptiveNetworkTest {
    /**
     * JUnit makes a new test object per test, so each test starts with a fresh
     * DeviceCaptiveNetwork and Reply.
     */
    final DeviceCaptiveNetwork network = new DeviceCaptiveNetwork(Host.app());
    final Reply callback = new Reply();

    static void wifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    /** Lets the 2 s pauses between sends pass at once until the send loop has ended. */
    void passSendPauses() throws Exception {
        // Makes at most 400 tries 10 ms apart, about 4 s, and returns as soon as the thread field
        // is null, which means the send loop has ended.
        for (int i = 0; i < 400; i++) {
            Thread sender = ReflectionHelpers.getField(network, "mCaptiveThread");
            if (sender == null) {
                return;
            }
            // Each interrupt cuts the current pause short.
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
        assertEquals(0, callback.await());
        assertEquals("Track-AP", new JSONObject(callback.data).getString("ssid"));
        assertEquals("Track-AP", Watch.all().get(0).joinedWifi());
    }

    @Test
    public void repeatedConfirmationIsReportedOnce() throws Exception {
        wifi(true);
        Watch.wifiInRange("Track-AP", "s3cret");
        network.captiveNetworkWithWifiPassword("Track-AP", "s3cret", callback);
        assertEquals(0, callback.await());
        // The watch getting the same credentials again must not produce a second callback; after
        // 300 ms exactly one call must have been made.
        Watch.all().get(0).receiveCooee("Track-AP", "s3cret", 0);
        Thread.sleep(300);
        assertEquals(1, callback.calls);
    }

    @Test
    public void busyPortFailsAtOnce() throws Exception {
        wifi(true);
        // Taking UDP port 40010 first makes the call throw IOException instead of starting the
        // send loop.
        DatagramSocket busy = new DatagramSocket(40010);
        try {
            network.captiveNetworkWithWifiPassword("Track-AP", "s3cret", callback);
            fail();
        } catch (IOException expected) {
        } finally {
            busy.close();
        }
    }

    @Test
    public void noWifiFailsAtOnce() throws Exception {
        wifi(false);
        network.captiveNetworkWithWifiPassword("Track-AP", "s3cret", callback);
        // Without Wi-Fi the code -45 is there as soon as the call returns, with nothing sent.
        assertEquals(-45, (int) callback.code);
    }

    @Test
    public void noAnswerAfterTwentySendsFails() throws Exception {
        wifi(true);
        // With the wrong password the watch cannot join and never answers, so once the sends run
        // out the result is -46.
        network.captiveNetworkWithWifiPassword("Track-AP", "wrong", callback);
        passSendPauses();
        assertEquals(-46, (int) callback.code);
    }

    @Test
    public void cancelEndsTheAttemptWithoutAResult() throws Exception {
        wifi(true);
        network.captiveNetworkWithWifiPassword("Track-AP", "wrong", callback);
        // Cancelling right after the start ends the loop, and the callback never gets a code.
        network.cancelCaptiveNetwork();
        passSendPauses();
        assertNull(callback.code);
    }

    @Test
    public void cancelWithNoAttemptDoesNothing() {
        // A cancel with no attempt running must neither throw nor call the callback.
        network.cancelCaptiveNetwork();
        assertNull(callback.code);
    }
}
