/*
 * Stores the SDK's persistent values in the private preferences file "cloudkit": a set of account
 * ids, the active account, kp, values saved under caller keys, and records keyed by device address
 * ("info_", "cuuid_") and by cuuid ("token_", "package_"). The "device_addresses" set indexes
 * which addresses have a record, and removeDevice walks it to find every address bound to a cuuid.
 * Every write goes through apply, so it reaches memory at once and disk later.
 */
package com.yunos.cloudkit.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.yunos.cloudkit.devices.device.DeviceInfo;
import com.yunos.cloudkit.init.CloudKitProfile;
import com.yunos.cloudkit.tools.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * The SDK's persistent values (accounts, kp, the devices' record, cuuid, token and package), kept in one
 * SharedPreferences file of the SDK's context.
 */
public class SharedPreferencesUtil {
    private static final String PREFS_NAME = "cloudkit";
    private static final String KEY_ACCOUNTS = "accounts";
    private static final String KEY_ACTIVE_ACCOUNT = "active_account";
    private static final String KEY_KP = "kp";
    private static final String KEY_ADDRESSES = "device_addresses";

    private static SharedPreferences prefs() {
        // The context comes from CloudKitProfile, so until initCloudKitProfile sets it ctx is null
        // and every method here throws NullPointerException.
        Context ctx = CloudKitProfile.instance().getContext();
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void addAccount(String userId) {
        // The stored set is copied because a set returned by getStringSet must not be modified,
        // and adding an id that is already present leaves it unchanged.
        Set<String> accounts = new HashSet<String>(prefs().getStringSet(KEY_ACCOUNTS, new HashSet<String>()));
        accounts.add(userId);
        prefs().edit().putStringSet(KEY_ACCOUNTS, accounts).apply();
    }

    public static void setActiveAccount(String userId) {
        prefs().edit().putString(KEY_ACTIVE_ACCOUNT, userId).apply();
    }

    public static void saveValue(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void saveValue(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    /**
     * A stored number as saved (int or long, so a saved time reads back whole); -1 when absent.
     */
    public static long getIntValue(String key) {
        // getAll is used because getLong throws ClassCastException on a value saved as an int. A
        // stored int 5 gives 5, and a string or boolean gives -1.
        Object value = prefs().getAll().get(key);
        return (value instanceof Number) ? ((Number) value).longValue() : -1;
    }

    public static String getKp() {
        return prefs().getString(KEY_KP, "");
    }

    public static void setKp(String kp) {
        prefs().edit().putString(KEY_KP, kp).apply();
    }

    public static void setDeviceInfo(String address, String deviceInfo) {
        Set<String> addresses = getDeviceAddresses();
        addresses.add(address);
        // The record and the index update go in one edit, so they are applied together, and saving
        // an address again replaces its record.
        prefs().edit().putString("info_" + address, deviceInfo).putStringSet(KEY_ADDRESSES, addresses).apply();
    }

    /**
     * The addresses that have a device record.
     */
    public static Set<String> getDeviceAddresses() {
        return new HashSet<String>(prefs().getStringSet(KEY_ADDRESSES, new HashSet<String>()));
    }

    /**
     * The device record stored for address, or null when there is none or it is not JSON.
     */
    public static DeviceInfo getDeviceInfo(String address) {
        String json = prefs().getString("info_" + address, null);
        try {
            return json != null ? CommonUtils.parseDeviceInfo(new JSONObject(json)) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public static void setCuuid(String address, String cuuid) {
        prefs().edit().putString("cuuid_" + address, cuuid).apply();
    }

    public static String getCuuid(String address) {
        return prefs().getString("cuuid_" + address, "");
    }

    public static void setDeviceToken(String cuuid, String deviceToken) {
        prefs().edit().putString("token_" + cuuid, deviceToken).apply();
    }

    public static String getDeviceToken(String cuuid) {
        return prefs().getString("token_" + cuuid, "");
    }

    public static void setPackageName(String cuuid, String packageName) {
        prefs().edit().putString("package_" + cuuid, packageName).apply();
    }

    public static String getPackageName(String cuuid) {
        return prefs().getString("package_" + cuuid, "");
    }

    /**
     * Forgets the device: its token and package, and the record and cuuid of every address that
     * held it.
     */
    public static void removeDevice(String cuuid) {
        Set<String> addresses = getDeviceAddresses();
        SharedPreferences.Editor editor = prefs().edit().remove("token_" + cuuid).remove("package_" + cuuid);
        // The loop walks a fresh copy while removals go to addresses, so the set being iterated
        // never changes. For example, with index {A, B}, cuuid_A = X and cuuid_B = Y,
        // removeDevice("X") drops info_A, cuuid_A, token_X and package_X and leaves {B}.
        for (String address : getDeviceAddresses()) {
            if (cuuid.equals(getCuuid(address))) {
                addresses.remove(address);
                editor.remove("info_" + address).remove("cuuid_" + address);
            }
        }
        editor.putStringSet(KEY_ADDRESSES, addresses).apply();
    }
}
