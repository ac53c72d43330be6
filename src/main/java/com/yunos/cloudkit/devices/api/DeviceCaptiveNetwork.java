/*
 * Pushes the phone's Wi-Fi credentials to a nearby device with the Broadcom Cooee library and
 * waits for a JSON reply over UDP. captiveNetworkWithWifiPassword checks that Wi-Fi is connected,
 * then starts two threads. One calls Cooee.send every 2 seconds, up to 20 times. The other runs a
 * UDP listener bound to port 40010 with broadcast enabled. onDataReceived, called by that
 * listener, reports the first JSON reply to the stored callback and sets the cancel flag. The send
 * loop then exits and runs cleanup, which stops the listener and resets the state so a new run can
 * start.
 */
package com.yunos.cloudkit.devices.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.broadcom.cooee.Cooee;
import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.tools.CKLOG;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceCaptiveNetwork implements AsyncUdpServer.Listener {
    
    /**
     * The only type value; initCaptiveNetworkType always sets it.
     */
    public static final int NetworkType_Broadcom = 0;
    
    
    private static final String TAG = DeviceCaptiveNetwork.class.getSimpleName();
    private static final int kUdpListenPort = 40010;
    
    private Context mContext = null;
    /**
     * Blocks a second run while one is active; only cleanup clears it, after the send loop ends.
     */
    private boolean mThreadRunning = false;
    /**
     * Written by the caller and UDP threads and read by the send loop, so it is volatile to keep
     * the change visible.
     */
    private volatile boolean mCanceled = false;
    private Thread mCaptiveThread = null;
    private Thread mReceiveThread = null;
    private int mSendTimes = 0;
    private AsyncUdpServer mUdpListener = null;
    /**
     * Replaced on every call, even one that finds a run active, so the running threads report to
     * the newest callback.
     */
    private CallCloudCallback mResultCallback;
    private int mCaptiveNetworkType = DeviceCaptiveNetwork.NetworkType_Broadcom;
    
    public DeviceCaptiveNetwork(Context context) {
        mContext = context;
    }
    
    public void initCaptiveNetworkType(int type) {
        // only the Broadcom type is supported, the argument is ignored
        mCaptiveNetworkType = DeviceCaptiveNetwork.NetworkType_Broadcom;
    }
    
    public void captiveNetworkWithWifiPassword(final String ssid, final String password,
            CallCloudCallback callback) throws IOException {
        mResultCallback = callback;

        ConnectivityManager connManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Fails with -45 when Wi-Fi is down, and nothing is started.
        if (!(networkInfo != null && networkInfo.isConnected())) {
            CKLOG.Error(TAG, "wifi not connected!");
            mResultCallback.onFail(-45);
            return;
        }
        
        final WifiManager wifiManager = (WifiManager) mContext
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        final int ipAddr = info.getIpAddress();
        
        if (!mThreadRunning) {
            mThreadRunning = true;
            mCanceled = false;
            mSendTimes = 0;

            mCaptiveThread = new Thread() {
                public void run() {
                    // 20 rounds of 2 seconds give roughly 40 seconds before the run fails with
                    // -46.
                    while (!mCanceled && mSendTimes < 20) {
                        Cooee.send(ssid, password, ipAddr);
                        CKLOG.Debug(TAG, "Cooee.send over ssid " + ssid);
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        mSendTimes++;
                    }
                    // A cancel or a reply ends the loop with fewer than 20 sends, so no failure is
                    // reported in that case, and a cancel reports nothing at all.
                    if (mSendTimes >= 20) {
                        mResultCallback.onFail(-46);
                    }
                    
                    cleanup();
                }
            };
            mCaptiveThread.start();
            
            // The listener is created after the send thread has started; that thread's cleanup
            // later stops and clears it.
            mUdpListener = AsyncUdpServer.initIPv4();
            mUdpListener.delegateListener(this);
            try {
                mUdpListener.bindToPort(kUdpListenPort);
            } catch (IOException e) {
                e.printStackTrace();
                // No answer could reach an unbound listener: the send loop ends and the caller gets
                // the error.
                mCanceled = true;
                throw e;
            }
            mUdpListener.enableBroadcast();
            
            mReceiveThread = new Thread(mUdpListener);
            mReceiveThread.start();
            
        } else {
            CKLOG.Info(TAG, "Captive thread is running");
        }
    }
    
    /**
     * The loop sees the flag only after its current 2-second sleep. The listener field is null
     * before any start and after cleanup, and then there is nothing to stop.
     */
    public void cancelCaptiveNetwork() {
        mCanceled = true;
        if (mUdpListener != null) {
            mUdpListener.stop();
        }
    }
    
    /**
     * Returns null when Wi-Fi is not connected; otherwise returns the SSID exactly as WifiManager
     * gives it.
     */
    public String getWifiName() {
        ConnectivityManager connManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (!(networkInfo != null && networkInfo.isConnected())) {
            CKLOG.Info(TAG, "wifi not connected!");
            return null;
        }
        
        WifiManager wifiManager = (WifiManager) mContext
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        return info.getSSID();
    }
    
    public String getIPAddress() {
        ConnectivityManager connManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (!(networkInfo != null && networkInfo.isConnected())) {
            CKLOG.Info(TAG, "wifi not connected!");
            return null;
        }
        WifiManager wifiManager = (WifiManager) mContext
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        
        return formatIpAddress(info.getIpAddress());
    }
    
    /**
     * The int holds the address lowest byte first: 0x0100A8C0 becomes 192.168.0.1.
     */
    private static String formatIpAddress(int ipAdress) {
        return (ipAdress & 0xFF) + "." + ((ipAdress >> 8) & 0xFF) + "."
        + ((ipAdress >> 16) & 0xFF) + "." + (ipAdress >> 24 & 0xFF);
    }
    
    
    @Override
    public void onDataReceived(AsyncUdpServer server, byte[] data) {
        // Decodes with the platform default charset and trims surrounding whitespace before
        // parsing.
        String msg = new String(data).trim();
        CKLOG.Debug(TAG, "onDataReceived : " + msg);
        try {
            // The first payload that parses as a JSON object goes to onSuccess as raw text and
            // ends listening, so repeated confirmations are not reported again. Other payloads are
            // only logged.
            JSONObject jsonObject = new JSONObject(msg);
            if (jsonObject != null) {
                server.stop();
                mResultCallback.onSuccess(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Set even when the payload is not JSON, so any datagram stops the send loop.
        mCanceled = true;
    }
    
    
    /**
     * Runs on the send thread once its loop exits; clearing mThreadRunning here is what lets the
     * next call start a new run.
     */
    private void cleanup() {
        mUdpListener.stop();
        mUdpListener = null;
        mCaptiveThread = null;
        mSendTimes = 0;
        mThreadRunning = false;
        mReceiveThread = null;
    }
}
