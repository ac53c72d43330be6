package com.yunos.cloudkit.devices.connection.bluetooth.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import com.yunos.cloudkit.tools.CKLOG;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Sends a file to the watch over classic Bluetooth (RFCOMM, serial port profile). The watch gets the
 * file's name (UTF), its length (8 bytes) and then its bytes. Events go to the handler:
 * MSG_STATE with arg1 STATE_CONNECTED or STATE_FAILED, MSG_PROGRESS with arg1 0-100, MSG_ERROR.
 */
public class BTFileTransferManager {
    private static final String TAG = "BTFileTransferManager";

    public static final int MSG_STATE = 1;
    public static final int MSG_PROGRESS = 2;
    public static final int MSG_ERROR = 4;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_FAILED = 4;

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Handler handler;
    private final Context context;
    private volatile BluetoothSocket socket;

    /**
     * Only keeps its arguments: it is built before the context is ready.
     */
    public BTFileTransferManager(Handler handler, Context context) {
        this.handler = handler;
        this.context = context;
    }

    /** Connects to the watch at mac in the background; MSG_STATE tells how it went. */
    public void connect(final String mac) {
        new Thread("bt-connect") {
            @Override
            public void run() {
                try {
                    BluetoothAdapter adapter =
                            ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                    BluetoothSocket s = adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(SPP_UUID);
                    adapter.cancelDiscovery();
                    s.connect();
                    socket = s;
                    handler.obtainMessage(MSG_STATE, STATE_CONNECTED, 0).sendToTarget();
                } catch (IOException | RuntimeException e) {
                    CKLOG.Error(TAG, "connect " + mac + " failed: " + e);
                    handler.obtainMessage(MSG_STATE, STATE_FAILED, 0).sendToTarget();
                }
            }
        }.start();
    }

    /** Sends the file at path over the connected link in the background, with MSG_PROGRESS. */
    public void sendFile(final String path) {
        new Thread("bt-send") {
            @Override
            public void run() {
                BluetoothSocket s = socket;
                File file = new File(path);
                InputStream in = null;
                try {
                    if (s == null) {
                        throw new IOException("not connected");
                    }
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    out.writeUTF(file.getName());
                    out.writeLong(file.length());
                    in = new FileInputStream(file);
                    byte[] buf = new byte[1024];
                    long sent = 0;
                    int reported = -1;
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                        out.flush();
                        sent += n;
                        int percent = (int) (sent * 100 / file.length());
                        if (percent != reported) {
                            reported = percent;
                            handler.obtainMessage(MSG_PROGRESS, percent, 0).sendToTarget();
                        }
                    }
                } catch (IOException e) {
                    CKLOG.Error(TAG, "send " + path + " failed: " + e);
                    handler.obtainMessage(MSG_ERROR).sendToTarget();
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            // nothing to do
                        }
                    }
                }
            }
        }.start();
    }

    public void disconnect() {
        BluetoothSocket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                CKLOG.Error(TAG, "disconnect: " + e);
            }
        }
    }
}
