/*
 * Joins a BLE device connection to a Watch through Robolectric's GATT shadows. The GATT client the
 * connection already opened for the address gets a write service and a notify service under the
 * UUIDs in AliBLEUuid, and the phone's GATT callback is wrapped. Written bytes are split at
 * newline bytes into frames that go to the watch. Each watch answer is posted to the main looper
 * and comes back as a newline-ended change on the notify characteristic. Reporting the connection
 * last starts the phone's callback sequence through the wrapper.
 */
package com.yunos.cloudkit.devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.yunos.cloudkit.devices.connection.bluetooth.ble.uuid.AliBLEUuid;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import standin.watch.Watch;

/**
 * The radio between a BLE connection and the watch stand-in, on Robolectric's GATT shadows: the
 * watch's two services, the phone's writes reassembled into frames for the watch, and the
 * watch's answers sent back as notifications (posted to the main looper, as they arrive later).
 */
public final class BleLink {

    /** Joins the GATT client the connection opened at address to the watch and connects it. */
    public static void connect(String address, final Watch watch) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // connectToDevice must already have opened a GATT client for this device; otherwise the
        // list is empty and get(0) throws.
        final BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService write = new BluetoothGattService(UUID.fromString(AliBLEUuid.NOTIFICATION_SERVICE), 0);
        write.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(AliBLEUuid.NOTIFICATION_CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattService feedback = new BluetoothGattService(UUID.fromString(AliBLEUuid.NOTIFICATION_FEEDBACK_SERVICE), 0);
        final BluetoothGattCharacteristic in = new BluetoothGattCharacteristic(
                UUID.fromString(AliBLEUuid.NOTIFICATION_FEEDBACK_CHARACTERISTIC), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // Adds the Bluetooth client characteristic configuration descriptor, so the phone's
        // descriptor write has a target and its onDescriptorWrite can be forwarded.
        in.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        feedback.addCharacteristic(in);
        shadow.addDiscoverableService(write);
        shadow.addDiscoverableService(feedback);
        // Lets notifications be switched on for the notify characteristic in the shadow.
        shadow.allowCharacteristicNotification(in);

        // The phone's own callback is kept, and the wrapper below forwards connection, discovery
        // and descriptor events to it unchanged.
        final BluetoothGattCallback phone = shadow.getGattCallback();
        final Handler air = new Handler(Looper.getMainLooper());
        shadow.setGattCallback(new BluetoothGattCallback() {
            // The buffer lives as long as the wrapper, so a frame split over several writes is
            // joined back together.
            final ByteArrayOutputStream frame = new ByteArrayOutputStream();

            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                phone.onConnectionStateChange(g, status, newState);
            }

            public void onServicesDiscovered(BluetoothGatt g, int status) {
                phone.onServicesDiscovered(g, status);
            }

            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                phone.onDescriptorWrite(g, d, status);
            }

            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                for (byte b : c.getValue()) {
                    // Bytes before a newline build up the frame; the newline itself is dropped and
                    // ends the frame.
                    if (b != '\n') {
                        frame.write(b);
                        continue;
                    }
                    watch.receiveBle(new String(frame.toByteArray(), StandardCharsets.UTF_8), new Watch.Replier() {
                        public void reply(final String data) {
                            // The answer is posted, not delivered at once, so it arrives after the
                            // write returns; tests must idle the main looper to receive it.
                            air.post(new Runnable() {
                                public void run() {
                                    phone.onCharacteristicChanged(gatt, in, (data + "\n").getBytes(StandardCharsets.UTF_8));
                                }
                            });
                        }
                    });
                    // The buffer is cleared after each full frame, and bytes after the last
                    // newline stay for the next write.
                    frame.reset();
                }
                // The phone sees the write as complete only after every full frame in it has been
                // handed to the watch.
                phone.onCharacteristicWrite(g, c, status);
            }
        });
        // Runs after the services and the wrapper are in place, so everything the connection
        // triggers goes through the wrapper.
        shadow.notifyConnection(address);
    }
}
