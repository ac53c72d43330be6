package com.yunos.cloudkit.fota;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.yunos.cloudkit.api.callback.SendDataCallback;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.impl.BleDeviceCommand;
import com.yunos.cloudkit.tools.CKLOG;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone and watch conditions of an update: the network the download would use, and the
 * watch's battery.
 */
public class LocalEnvironment implements IFotaLocalEnvironment {
    private static final String TAG = "LocalEnvironment";

    /** isDownloadingAcceptable: no network, so no download. */
    public static final int DOWNLOAD_NOT_ALLOWED = 10;
    /** isDownloadingAcceptable: Wi-Fi or Ethernet, download at once. */
    public static final int DOWNLOAD_NOW = 11;
    /** isDownloadingAcceptable: mobile data, download once the user agrees. */
    public static final int DOWNLOAD_ASK = 12;

    /** The watch takes a firmware only with at least this battery level (percent). */
    public static final int MIN_WATCH_BATTERY = 30;
    /** getBatteryLevelInfo's failure code when the watch's battery is too low. */
    public static final int LOW_BATTERY = -30;

    private final Context context;

    public LocalEnvironment(Context context) {
        this.context = context;
    }

    private NetworkInfo getActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    public int isDownloadingAcceptable() {
        NetworkInfo info = getActiveNetwork();
        if (info == null || !info.isConnected()) {
            return DOWNLOAD_NOT_ALLOWED;
        }
        int type = info.getType();
        return type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET
                ? DOWNLOAD_NOW : DOWNLOAD_ASK;
    }

    /**
     * Asks the watch for its battery level ({"content":{"level":n}}); cb fails with LOW_BATTERY when
     * it is below MIN_WATCH_BATTERY, and with the link's code when the watch can't be asked.
     */
    public void getBatteryLevelInfo(final SendDataCallback cb, DeviceConnection conn) {
        BleDeviceCommand.query(conn, "battery", new SendDataCallback(cb.getCatigory()) {
            @Override
            public void onSuccess(String data) {
                try {
                    int level = new JSONObject(data).getJSONObject("content").getInt("level");
                    CKLOG.Debug(TAG, "watch battery " + level);
                    if (level < MIN_WATCH_BATTERY) {
                        cb.onFail(LOW_BATTERY);
                    } else {
                        cb.onSuccess(data);
                    }
                } catch (JSONException e) {
                    cb.onFail(-5);
                }
            }

            @Override
            public void onFail(int errCode) {
                cb.onFail(errCode);
            }
        });
    }

    @Override
    public String getSystemProperty(String key, String defValue) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            return (String) c.getMethod("get", String.class, String.class).invoke(null, key, defValue);
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * Registers no receivers and holds nothing else to release.
     */
    public void clean() {
    }
}
