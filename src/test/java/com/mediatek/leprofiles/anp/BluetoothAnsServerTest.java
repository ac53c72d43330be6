/*
 * Checks the phone's alert notification server against call state changes. A shadow GATT server
 * records every characteristic notification. The test connects a watch, writes control point
 * commands to enable alert kinds, then broadcasts phone state changes and compares the recorded
 * notifications in order. A second round turns unread counts off and asks for new alerts at once,
 * and expects only the stored new alert.
 */
package com.mediatek.leprofiles.anp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothAnsServerTest.Air.class)
public class BluetoothAnsServerTest {

    /** Robolectric's GATT server with notifications carried to the watch: they are kept as "uuid:bytes". */
    @Implements(BluetoothGattServer.class)
    public static class Air extends ShadowBluetoothGattServer {
        /**
         * Static, so it outlives a single test and collects everything notified; the test clears
         * it before each part it checks.
         */
        static final List<String> notified = new ArrayList<String>();

        @Implementation
        protected boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic c, boolean confirm) {
            // Characters 4 to 7 of the UUID string are its 16-bit short form when it sits on the
            // Bluetooth base UUID, so entries read like 2a45:[3, 1].
            notified.add(c.getUuid().toString().substring(4, 8) + ":" + Arrays.toString(c.getValue()));
            return true;
        }
    }

    /**
     * Sends the phone state broadcast with the given state and number, then runs the main looper
     * so receivers handle it before the method returns.
     */
    static void callState(String state, String number) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void callEventsReachTheWatchAsTheWatchEnabledThem() {
        BluetoothAnsServer ans = new BluetoothAnsServer(RuntimeEnvironment.getApplication());
        assertTrue(ans.start());
        // The GATT server is private and read by reflection; its shadow is Air because of the
        // Config shadows entry.
        BluetoothGattServer server = ReflectionHelpers.getField(ans, "server");
        Air air = (Air) shadowOf(server);
        BluetoothDevice watch = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:AA:BB:CD");
        // Reports the watch as connected, so the server has a device to notify.
        air.notifyConnection(watch);
        BluetoothGattCharacteristic control = server.getService(BluetoothAnsServer.ANS_SERVICE)
                .getCharacteristic(BluetoothAnsServer.CONTROL_POINT);
        // the watch enables new alerts of missed calls (4) and unread counts of all categories
        air.notifyOnCharacteristicWriteRequest(watch, 1, control, false, true, 0, new byte[] { 0, 4 });
        air.notifyOnCharacteristicWriteRequest(watch, 2, control, false, true, 0, new byte[] { 1, (byte) 0xFF });
        // Clearing after the enable writes drops anything they caused, so only the call events are
        // compared.
        Air.notified.clear();

        // A ring followed by idle without an answer; three notifications are expected in this
        // order, with the new alert carrying count 1 and the seven ASCII bytes of the number.
        callState(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        callState(TelephonyManager.EXTRA_STATE_IDLE, null);
        byte[] n = "5551234".getBytes();
        assertEquals(Arrays.asList("2a45:[3, 1]",
                "2a46:" + Arrays.toString(new byte[] { 4, 1, n[0], n[1], n[2], n[3], n[4], n[5], n[6] }),
                "2a45:[4, 1]"), Air.notified);

        // the watch turns unread counts off and asks for new alerts at once
        Air.notified.clear();
        // Unread counts go off for all categories, and the ring that follows adds nothing to the
        // list.
        air.notifyOnCharacteristicWriteRequest(watch, 3, control, false, true, 0, new byte[] { 3, (byte) 0xFF });
        callState(TelephonyManager.EXTRA_STATE_RINGING, "5550000");
        // The expected list holds only the earlier alert with 5551234, not the new number 5550000.
        air.notifyOnCharacteristicWriteRequest(watch, 4, control, false, true, 0, new byte[] { 4, (byte) 0xFF });
        assertEquals(Arrays.asList("2a46:" + Arrays.toString(new byte[] { 4, 1, n[0], n[1], n[2], n[3], n[4], n[5], n[6] })),
                Air.notified);
        ans.stop();
    }
}
