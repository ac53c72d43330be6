/*
 * Implements a device connection over a GATT link. connectToDevice opens the link, and the GATT
 * callback finds the watch's write and feedback characteristics and enables notifications before
 * the link counts as connected. sendData registers its callback under the frame's seq, cuts the
 * newline-ended frame into 20-byte pieces and arms a main-looper timeout. writeNext then writes
 * one piece at a time, and each onCharacteristicWrite releases the next piece. Incoming
 * notification bytes collect until a newline, and onFrame hands the frame to the pending callback
 * that its seq names. The queue, incoming buffer, pending map and GATT handle are shared between
 * callers and Bluetooth callback threads, and this object's lock guards them.
 */
package com.yunos.cloudkit.devices.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.yunos.cloudkit.api.callback.SendDataCallback;
import com.yunos.cloudkit.devices.api.AccessType;
import com.yunos.cloudkit.devices.api.AlipayBinder;
import com.yunos.cloudkit.devices.api.DeviceConnectListener;
import com.yunos.cloudkit.devices.connection.bluetooth.ble.uuid.AliBLEUuid;
import com.yunos.cloudkit.init.CloudKitProfile;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.utils.DeviceLog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The watch over Bluetooth LE (GATT). Each message is the frame {"seq","category","content"}
 * ended by a newline, written in pieces to the notification characteristic; the watch answers
 * with a frame {"seq","category","content":{..}} in notifications of the feedback characteristic,
 * and the frame goes to the callback that sent the same seq. While connected the watch's track
 * log is polled (DeviceLog).
 */
public class BluetoothDeviceConnection extends DeviceConnectionImplBase {
    private static final String TAG = BluetoothDeviceConnection.class.getSimpleName();
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // payload of one write at the default ATT MTU
    private static final int PIECE = 20;

    /**
     * Volatile because these flags are set on Bluetooth callback threads and read by callers
     * without the lock.
     */
    private volatile boolean mConnecting = false;
    private volatile boolean mConnected = false;
    private DeviceConnectListener mListener = null;
    private BluetoothGatt mGatt = null;
    private BluetoothGattCharacteristic mWriteCharacteristic = null;

    /**
     * Pieces waiting to be written, in order. Several messages can queue back to back, but only
     * one write is in flight at a time, tracked by mWriting.
     */
    private final LinkedList<byte[]> mPieces = new LinkedList<byte[]>();
    private boolean mWriting = false;
    /**
     * Bytes of the frame being received, not counting its newline; reset when a frame completes or
     * the link drops.
     */
    private final ByteArrayOutputStream mIncoming = new ByteArrayOutputStream();
    /**
     * Callbacks awaiting an answer, keyed by seq. The matching answer or the timeout removes an
     * entry, whichever comes first, so only one of the two reaches a callback.
     */
    private final Map<Integer, SendDataCallback> mPending = new HashMap<Integer, SendDataCallback>();
    /**
     * Main-looper handler, so timeouts and DeviceLog calls run on the main thread.
     */
    private final Handler mTimeoutHandler = new Handler(Looper.getMainLooper());
    private final AlipayBinder mAlipayBinder = new AlipayBinderImpl(this);

    public BluetoothDeviceConnection(DeviceImpl device) {
        super(device);
    }

    public AlipayBinder getAlipayBinder() {
        return mAlipayBinder;
    }

    @Override
    public AccessType getAccessType() {
        return AccessType.BLE_DEVICE;
    }

    @Override
    public String getAddress() {
        return mDevice.getAddress();
    }

    @Override
    public String getCuuid() {
        return mDevice.getCuuid();
    }

    @Override
    public boolean isConnected() {
        return mConnected;
    }

    @Override
    public boolean isConnecting() {
        return mConnecting;
    }

    @Override
    public boolean isBinded() {
        // A watch bound by another account also counts as bound here.
        return mBindState == DEVICE_BINDED || mBindState == DEVICE_BINDBYOTHER;
    }

    @Override
    public boolean deviceBindedByOther() {
        return mBindState == DEVICE_BINDBYOTHER;
    }

    @Override
    public void getDeviceInfoFromServer() {
        // the watch itself is reached over the air; nothing to fetch
    }

    @Override
    public void onReceiveSvrData(String cmd, String content, String occurTime) {
        // dispatch takes content before cmd, unlike this method's parameter order.
        mDataDispatch.dispatch(content, cmd, occurTime);
    }

    /**
     * Connects to the watch at the device's address; the listener hears onConnecting, then
     * onConnected(5) once the watch's services are found (1 when they are not), or onDisconnected.
     */
    @Override
    public synchronized void connectToDevice(DeviceConnectListener listener) {
        mListener = listener;
        // Listener events are posted on the caller's looper, or on the main looper when the
        // calling thread has none.
        mDeviceConnectHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        // A repeat call only re-reports the current state to the new listener; it starts no second
        // GATT connect.
        if (mConnected || mConnecting) {
            notifyState(mConnected ? DEVICE_CONNECTED : DEVICE_CONNECTING);
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            CKLOG.Error(TAG, "bluetooth is off");
            // The failure goes to the listener's onConnected, because notifyState sends only
            // DEVICE_UNCONNECT to onDisconnected.
            notifyState(DEVICE_DISCONNECTED);
            return;
        }
        mConnecting = true;
        notifyState(DEVICE_CONNECTING);
        // The result arrives later through mGattCallback; mConnecting stays true until then.
        mGatt = adapter.getRemoteDevice(getAddress()).connectGatt(CloudKitProfile.instance().getContext(), false,
                mGattCallback);
    }

    @Override
    public synchronized void disconnectFromDevice() {
        // Only asks the stack to disconnect; cleanup and the listener event come from
        // onConnectionStateChange once the link is down.
        if (mGatt != null) {
            mGatt.disconnect();
        }
    }

    @Override
    public void sendData(JSONObject payload, int category, SendDataCallback cb) {
        // Uses the callback's own timeout, 30000 ms unless the callback was built with another
        // value.
        sendData(payload, category, cb.getTimeout(), cb);
    }

    @Override
    public void sendData(JSONObject payload, int category, String packageName, int timeout, SendDataCallback cb) {
        // one watch on the link: the package is not needed
        sendData(payload, category, timeout, cb);
    }

    /**
     * -9 when not connected, -5 when the frame can't be built, -1 when no answer comes in time.
     */
    @Override
    public void sendData(JSONObject payload, int category, int timeout, final SendDataCallback cb) {
        // Checked before registering, so a send on a down link fails at once with -9 and arms no
        // timeout.
        if (!mConnected) {
            cb.onFail(-9);
            return;
        }
        // The callback's seq id is also the frame's seq, which is how the watch's answer is
        // matched back to it.
        final int seq = cb.getSeqId();
        String frame;
        try {
            frame = new JSONObject().put("seq", seq).put("category", category).put("content", payload).toString();
        } catch (JSONException e) {
            cb.onFail(-5);
            return;
        }
        // Registering and queueing under one lock keeps the pieces of one frame together when
        // several threads send at once.
        synchronized (this) {
            mPending.put(seq, cb);
            // Cut by bytes, not characters: a 45-byte frame plus its newline is 46 bytes, which
            // makes pieces of 20, 20 and 6.
            byte[] bytes = (frame + "\n").getBytes(UTF8);
            for (int i = 0; i < bytes.length; i += PIECE) {
                mPieces.add(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + PIECE)));
            }
        }
        // Armed for every send; if the answer has already removed the entry, the timeout finds
        // nothing and does nothing.
        mTimeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SendDataCallback timedOut;
                synchronized (BluetoothDeviceConnection.this) {
                    timedOut = mPending.remove(seq);
                }
                if (timedOut != null) {
                    timedOut.onFail(-1);
                }
            }
        }, timeout);
        // Starts writing only when no write is in flight; otherwise the pending
        // onCharacteristicWrite continues the queue.
        writeNext();
    }

    private void writeNext() {
        synchronized (this) {
            // Nothing to do while a piece is in flight, while the queue is empty, or once the link
            // is gone.
            if (mWriting || mPieces.isEmpty() || mGatt == null) {
                return;
            }
            mWriteCharacteristic.setValue(mPieces.poll());
            mWriting = true;
        }
        // Called outside the lock; the stack reports the finished write in onCharacteristicWrite,
        // which clears mWriting and writes the next piece.
        if (!mGatt.writeCharacteristic(mWriteCharacteristic)) {
            CKLOG.Error(TAG, "write failed");
            synchronized (this) {
                // the messages cut short get no answer and time out
                mPieces.clear();
                mWriting = false;
            }
        }
    }

    private void onFrame(String frame) {
        SendDataCallback cb = null;
        try {
            // A frame without a seq gets -1, which matches no pending callback, so the frame is
            // only logged.
            int seq = new JSONObject(frame).optInt("seq", -1);
            synchronized (this) {
                cb = mPending.remove(seq);
            }
        } catch (JSONException e) {
            CKLOG.Error(TAG, "bad frame: " + frame);
        }
        if (cb != null) {
            // The whole frame, seq and category included, goes to the callback, and the call is
            // made outside the lock.
            cb.onSuccess(frame);
        } else {
            CKLOG.Debug(TAG, "frame for no sender: " + frame);
        }
    }

    private void notifyState(final int state) {
        final DeviceConnectListener listener = mListener;
        // Events before connectToDevice has set the listener and handler are dropped.
        if (listener == null || mDeviceConnectHandler == null) {
            return;
        }
        mDeviceConnectHandler.post(new Runnable() {
            @Override
            public void run() {
                // DEVICE_CONNECTING goes to onConnecting, DEVICE_UNCONNECT to onDisconnected, and
                // every other state to onConnected with that state.
                if (state == DEVICE_CONNECTING) {
                    listener.onConnecting(BluetoothDeviceConnection.this);
                } else if (state == DEVICE_UNCONNECT) {
                    listener.onDisconnected(BluetoothDeviceConnection.this);
                } else {
                    listener.onConnected(BluetoothDeviceConnection.this, state);
                }
            }
        });
    }

    private void onConnected() {
        mConnected = true;
        mConnecting = false;
        notifyState(DEVICE_CONNECTED);
        // Log polling starts on the main thread once the link can carry messages.
        mTimeoutHandler.post(new Runnable() {
            @Override
            public void run() {
                DeviceLog.getInstance().timerOperation(DeviceLog.CONNECTED_LOG, BluetoothDeviceConnection.this);
            }
        });
    }

    private void onDisconnected(BluetoothGatt gatt) {
        // a link that was up is reported lost (onDisconnected), a connect that did not finish failed (1)
        int state = mConnected ? DEVICE_UNCONNECT : mConnecting ? DEVICE_DISCONNECTED : -1;
        synchronized (this) {
            mConnected = false;
            mConnecting = false;
            mGatt = null;
            // Unsent pieces and a half-read frame are dropped. mPending is kept, so each waiting
            // sender fails with -1 when its timeout fires.
            mPieces.clear();
            mWriting = false;
            mIncoming.reset();
        }
        // Closing frees this GATT client; a later connectToDevice opens a new one.
        gatt.close();
        // -1 means nothing is reported. For example, after a failed service check has already
        // reported the failure and cleared mConnecting, the following disconnect event stays
        // silent.
        if (state != -1) {
            notifyState(state);
        }
        mTimeoutHandler.post(new Runnable() {
            @Override
            public void run() {
                DeviceLog.getInstance().timerOperation(DeviceLog.CANCEL_TIMER, BluetoothDeviceConnection.this);
            }
        });
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            CKLOG.Debug(TAG, "connection state " + newState + ", status " + status);
            // Services are looked up only after a successful connect; the connection counts as
            // established later, once notifications are set up.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                onDisconnected(gatt);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService write = gatt.getService(UUID.fromString(AliBLEUuid.NOTIFICATION_SERVICE));
            BluetoothGattService feedback = gatt.getService(UUID.fromString(AliBLEUuid.NOTIFICATION_FEEDBACK_SERVICE));
            BluetoothGattCharacteristic in = feedback == null ? null
                    : feedback.getCharacteristic(UUID.fromString(AliBLEUuid.NOTIFICATION_FEEDBACK_CHARACTERISTIC));
            mWriteCharacteristic = write == null ? null
                    : write.getCharacteristic(UUID.fromString(AliBLEUuid.NOTIFICATION_CHARACTERISTIC));
            // A failed discovery or a device without both characteristics counts as a failed
            // connect. The listener hears it now, and mConnecting is cleared first so the
            // disconnect event that follows reports nothing more.
            if (status != BluetoothGatt.GATT_SUCCESS || in == null || mWriteCharacteristic == null) {
                CKLOG.Error(TAG, "not the watch's services");
                mConnecting = false;
                notifyState(DEVICE_DISCONNECTED);
                gatt.disconnect();
                return;
            }
            gatt.setCharacteristicNotification(in, true);
            BluetoothGattDescriptor config = in.getDescriptor(CLIENT_CONFIG);
            // Without the client configuration descriptor there is nothing to write, so the link
            // counts as connected at once; otherwise it waits for onDescriptorWrite.
            if (config == null) {
                onConnected();
            } else {
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(config);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Reached after the descriptor write, whatever its status; the link is then open for
            // sending.
            onConnected();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (BluetoothDeviceConnection.this) {
                // A finished write, successful or not, frees the link for the next queued piece.
                mWriting = false;
            }
            writeNext();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The two-argument form reads the value from the characteristic and reuses the
            // three-argument handling.
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                byte[] value) {
            // Only bytes from the feedback characteristic build frames.
            if (!AliBLEUuid.NOTIFICATION_FEEDBACK_CHARACTERISTIC.equals(characteristic.getUuid().toString())) {
                return;
            }
            // A frame may span several notifications, or one notification may hold several frames.
            // Each newline closes a frame, so the value ab\ncd yields frame ab and leaves cd
            // buffered.
            for (byte b : value) {
                String frame = null;
                synchronized (BluetoothDeviceConnection.this) {
                    if (b != '\n') {
                        mIncoming.write(b);
                    } else {
                        frame = new String(mIncoming.toByteArray(), UTF8);
                        mIncoming.reset();
                    }
                }
                // The callback runs outside the lock, which guards only the incoming buffer.
                if (frame != null) {
                    onFrame(frame);
                }
            }
        }
    };
}
