/*
 * Builds the service with read-only supported-category masks, notify-only alert characteristics
 * and a writable control point. It then hands one CategoryNotification per category id to a
 * BluetoothAnsCategoryManager, which is given this object as both category provider and alert
 * listener. Connection events keep the set of watches to notify. Per-type enabled sets, guarded by
 * this object's lock, answer isAlertEnabled. stop releases the manager, closes the server and
 * forgets the devices.
 */
package com.mediatek.leprofiles.anp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The phone's Alert Notification Service (0x1811) for the watch: a GATT server whose category
 * manager is fed the phone's call events. The watch enables or disables new alerts and unread
 * counts per category, or asks for them at once, through the control point; the manager's alerts
 * go to the connected watches as New Alert and Unread Alert Status notifications.
 */
public class BluetoothAnsServer extends BluetoothGattServerCallback implements AlertCategoryProvider, AlertListener {

    private static final String TAG = "[BluetoothAns]BluetoothAnsServer";

    /**
     * Each 16-bit id is placed onto the Bluetooth base UUID by uuid().
     */
    static final UUID ANS_SERVICE = uuid(0x1811);
    static final UUID NEW_ALERT = uuid(0x2A46);
    static final UUID UNREAD_ALERT_STATUS = uuid(0x2A45);
    static final UUID SUPPORTED_NEW_ALERT_CATEGORY = uuid(0x2A47);
    static final UUID SUPPORTED_UNREAD_ALERT_CATEGORY = uuid(0x2A48);
    static final UUID CONTROL_POINT = uuid(0x2A44);
    /**
     * Client configuration descriptor, added only to the notify characteristics.
     */
    static final UUID CLIENT_CONFIG = uuid(0x2902);

    /**
     * Only these two categories are advertised, get a detector, and can be enabled or disabled
     * through the control point.
     */
    private static final byte[] CATEGORY_IDS = {
            CategoryNotification.CATEGORY_INCOMING_CALL, CategoryNotification.CATEGORY_MISSED_CALL };

    // text of a new alert: at most 18 bytes
    private static final int MAX_TEXT = 18;

    private final Context context;
    private BluetoothGattServer server;
    private BluetoothAnsCategoryManager categoryManager;
    /**
     * Watches connected now; notifyWatches sends to every one of them.
     */
    private final Set<BluetoothDevice> devices = new HashSet<BluetoothDevice>();
    // enabled[alertType] holds the category ids the watch enabled for that type (1 new, 2 unread)
    private final Set<Byte>[] enabled = new Set[] { null, new HashSet<Byte>(), new HashSet<Byte>() };

    public BluetoothAnsServer(Context context) {
        this.context = context;
    }

    private static UUID uuid(int shortUuid) {
        // Example: 0x2A46 gives 00002a46-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    /**
     * Opens the GATT server and starts detecting the phone's events; false without Bluetooth.
     */
    public synchronized boolean start() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // openGattServer registers this object as the callback. A null manager or a null server
        // makes start return false before any service or detector is built.
        server = manager == null ? null : manager.openGattServer(context, this);
        if (server == null) {
            return false;
        }
        BluetoothGattService service = new BluetoothGattService(ANS_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The same mask fills both supported-category characteristics, so new alerts and unread
        // counts cover the same categories.
        byte[] supported = supportedCategories();
        service.addCharacteristic(characteristic(SUPPORTED_NEW_ALERT_CATEGORY, BluetoothGattCharacteristic.PROPERTY_READ, supported));
        service.addCharacteristic(characteristic(SUPPORTED_UNREAD_ALERT_CATEGORY, BluetoothGattCharacteristic.PROPERTY_READ, supported));
        service.addCharacteristic(characteristic(NEW_ALERT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null));
        service.addCharacteristic(characteristic(UNREAD_ALERT_STATUS, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null));
        service.addCharacteristic(characteristic(CONTROL_POINT, BluetoothGattCharacteristic.PROPERTY_WRITE, null));
        server.addService(service);

        // Created after addService, so the characteristics that notifyWatches looks up already
        // exist in the server's service.
        categoryManager = new BluetoothAnsCategoryManager(this, this);
        ArrayList<CategoryNotification> notifications = new ArrayList<CategoryNotification>();
        for (byte id : CATEGORY_IDS) {
            notifications.add(new CategoryNotification(context, id));
        }
        categoryManager.addNotifications(notifications);
        return true;
    }

    public synchronized void stop() {
        if (server != null) {
            // The server check makes stop before start, or a second stop, do nothing;
            // categoryManager is set whenever start got a server.
            categoryManager.release();
            server.close();
            server = null;
            devices.clear();
        }
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties, byte[] value) {
        // Readable characteristics get read permission and all others get write permission,
        // notify-only ones included.
        boolean readable = (properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0;
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, readable
                ? BluetoothGattCharacteristic.PERMISSION_READ : BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (value != null) {
            c.setValue(value);
        }
        // Only notify characteristics get a client configuration descriptor, which is what a watch
        // writes to subscribe.
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return c;
    }

    // category bit mask, little endian
    private static byte[] supportedCategories() {
        // Bit n stands for category n. For categories 3 and 4 the mask is 8 | 16 = 0x18, sent as
        // {0x18, 0x00}.
        int mask = 0;
        for (byte id : CATEGORY_IDS) {
            mask |= 1 << id;
        }
        return new byte[] { (byte) mask, (byte) (mask >> 8) };
    }

    @Override
    public synchronized boolean isAlertEnabled(byte categoryId, int alertType) {
        // Index 0 holds null, so only types 1 and 2 are looked up; any other type gives false
        // instead of an exception.
        return alertType > 0 && alertType < enabled.length && enabled[alertType].contains(categoryId);
    }

    @Override
    public byte[] getCategoryIds() {
        return CATEGORY_IDS;
    }

    @Override
    public void onNewAlert(byte categoryId, byte count, String text) {
        // Null text becomes empty, which leaves a two-byte value {category, count}.
        byte[] bytes = text == null ? new byte[0] : text.getBytes(Charset.forName("UTF-8"));
        // The header is padded to 2 plus at most 18 text bytes, and the text is copied after it.
        // Example: a 25-byte number gives a 20-byte value with the first 18 bytes of the text.
        byte[] value = Arrays.copyOf(new byte[] { categoryId, count }, 2 + Math.min(bytes.length, MAX_TEXT));
        System.arraycopy(bytes, 0, value, 2, value.length - 2);
        notifyWatches(NEW_ALERT, value);
    }

    @Override
    public void onUnreadAlert(byte categoryId, byte count) {
        notifyWatches(UNREAD_ALERT_STATUS, new byte[] { categoryId, count });
    }

    /**
     * Synchronized with stop and connection changes, so the device set does not change during the
     * loop and the server cannot close between the check and the sends.
     */
    private synchronized void notifyWatches(UUID uuid, byte[] value) {
        if (server == null) {
            return;
        }
        // A single characteristic value is set, then notified to each device; false asks for a
        // notification, not an indication.
        BluetoothGattCharacteristic c = server.getService(ANS_SERVICE).getCharacteristic(uuid);
        c.setValue(value);
        for (BluetoothDevice device : devices) {
            server.notifyCharacteristicChanged(device, c, false);
        }
    }

    @Override
    public synchronized void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        // Every state other than connected removes the device.
        if (newState == BluetoothGatt.STATE_CONNECTED) {
            devices.add(device);
        } else {
            devices.remove(device);
        }
    }

    @Override
    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
            BluetoothGattCharacteristic characteristic) {
        // Answers with the stored value from the requested offset. An offset past the end gives an
        // empty answer instead of an exception; offset 1 on {0x18, 0x00} returns {0x00}.
        byte[] value = characteristic.getValue() == null ? new byte[0] : characteristic.getValue();
        server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset,
                Arrays.copyOfRange(value, Math.min(offset, value.length), value.length));
    }

    @Override
    public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
            boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        // Stores the written value as it is. notifyWatches does not read it and sends to every
        // connected device.
        descriptor.setValue(value);
        if (responseNeeded) {
            server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
        }
    }

    /**
     * Control point {command, category}: 0/1 enable new alerts/unread counts, 2/3 disable them,
     * 4/5 notify new alerts/unread counts at once; category 0xFF means all.
     */
    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
            BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded,
            int offset, byte[] value) {
        // A valid write is exactly two bytes to the control point with a command from 0 to 5.
        // Anything else changes nothing and gets the error code below.
        boolean ok = CONTROL_POINT.equals(characteristic.getUuid()) && value != null && value.length == 2
                && value[0] >= 0 && value[0] <= 5;
        Log.d(TAG, "control point " + Arrays.toString(value) + ", ok = " + ok);
        if (ok && value[0] >= 4) {
            // Commands 4 and 5 become alert types 1 and 2. They go to the manager with the
            // category byte as sent, 0xFF included.
            categoryManager.alertCategory(value[1], value[0] - 3);
        } else if (ok) {
            // Takes the same lock as isAlertEnabled, so that method never reads a set in the
            // middle of a change.
            synchronized (this) {
                // Even commands pick type 1 and odd ones type 2; command 3 gives 3 % 2 + 1 = 2,
                // unread counts.
                Set<Byte> types = enabled[value[0] % 2 + 1];
                for (byte id : CATEGORY_IDS) {
                    // 0xFF arrives as byte -1 and matches every category. Any other unknown
                    // category changes no set, but the write still succeeds.
                    if (value[1] == -1 || value[1] == id) {
                        // Commands 0 and 1 enable; 2 and 3 disable.
                        if (value[0] < 2) {
                            types.add(id);
                        } else {
                            types.remove(id);
                        }
                    }
                }
            }
        }
        if (responseNeeded) {
            // 0xA0: command not supported
            server.sendResponse(device, requestId, ok ? BluetoothGatt.GATT_SUCCESS : 0xA0, offset, null);
        }
    }
}
