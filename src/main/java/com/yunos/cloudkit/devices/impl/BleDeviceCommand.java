package com.yunos.cloudkit.devices.impl;

import com.yunos.cloudkit.api.callback.SendDataCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON commands to the watch over Bluetooth LE, and the checks made before sending them.
 */
public class BleDeviceCommand {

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
