package com.yunos.cloudkit.devices.impl;

import com.yunos.cloudkit.api.callback.SendDataCallback;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.device.DeviceInfo;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * JSON commands to the watch, and the checks made before sending them. Queries are
 * {"cmd":"get","type":...} on a category; the watch answers {"content":{...}}. A link that wraps
 * the answer ({"dat":"{..,\"result\":..}"} over the push channel) is unwrapped first, so callers
 * always get the {"content":...} form.
 */
public class BleDeviceCommand {
    private static final String TAG = "BleDeviceCommand";

    /**
     * Asks the watch for its device info (category 8) and writes what it reports (model, firmware
     * version, ...) over the record stored for its address, so that an update check asks for this watch.
     */
    public static void getDeviceInfoFromDevice(final DeviceConnection conn, final SendDataCallback cb) {
        query(conn, "device_info", new SendDataCallback(cb.getCatigory()) {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject content = new JSONObject(data).getJSONObject("content");
                    DeviceInfo stored = SharedPreferencesUtil.getDeviceInfo(conn.getAddress());
                    JSONObject record = stored == null ? new JSONObject() : new JSONObject(stored.toString());
                    for (Iterator<String> keys = content.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        record.put(key, content.get(key));
                    }
                    SharedPreferencesUtil.setDeviceInfo(conn.getAddress(), record.toString());
                    cb.onSuccess(data);
                } catch (JSONException e) {
                    CKLOG.Error(TAG, "bad device info: " + data);
                    cb.onFail(-5);
                }
            }

            @Override
            public void onFail(int errCode) {
                cb.onFail(errCode);
            }
        });
    }

    /**
     * Asks the watch for its classic Bluetooth address (category 8): {"content":{"mac_address":..}}.
     */
    public static void getDeviceAddr(SendDataCallback cb, DeviceConnection conn) {
        query(conn, "mac_address", cb);
    }

    /**
     * Sends {"cmd":"get","type":type} on the callback's category and hands on the unwrapped answer.
     */
    public static void query(DeviceConnection conn, String type, final SendDataCallback cb) {
        if (conn == null) {
            cb.onFail(-10);
            return;
        }
        try {
            JSONObject cmd = new JSONObject().put("cmd", "get").put("type", type);
            conn.sendData(cmd, cb.getCatigory(), new SendDataCallback(cb.getCatigory()) {
                @Override
                public void onSuccess(String data) {
                    try {
                        cb.onSuccess(unwrap(data));
                    } catch (JSONException e) {
                        CKLOG.Error(TAG, "bad answer: " + data);
                        cb.onFail(-5);
                    }
                }

                @Override
                public void onFail(int errCode) {
                    cb.onFail(errCode);
                }
            });
        } catch (JSONException e) {
            cb.onFail(-5);
        }
    }

    public static String unwrap(String data) throws JSONException {
        JSONObject reply = new JSONObject(data);
        if (!reply.has("dat")) {
            return data;
        }
        JSONObject inner = new JSONObject(reply.getString("dat"));
        Object result = inner.opt("result");
        return result == null ? inner.toString() : result.toString();
    }

    /**
     * {"cmd":"set","action":"bindauth","type":type,"flag":flag,"phoneid":phoneId} (category 15);
     * null when it can't be built.
     */
    public static JSONObject packBindAuthInfo(String type, int flag, String phoneId) {
        try {
            return new JSONObject().put("cmd", "set").put("action", "bindauth").put("type", type)
                    .put("flag", flag).put("phoneid", phoneId);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * True when the callback is for the expected category; otherwise it fails with -6.
     */
    public static boolean isCategoryValid(SendDataCallback callback, int category) {
        if (callback.getCatigory() == category) {
            return true;
        }
        callback.failAndRemove(-6);
        return false;
    }
}
