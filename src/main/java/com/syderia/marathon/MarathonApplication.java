package com.syderia.marathon;

import android.app.Application;

import com.syderia.marathon.core.AppAction;
import com.syderia.marathon.core.AppActionImpl;
import com.syderia.marathon.model.User;
import com.syderia.marathon.utils.LogUtils;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceManager;
import com.yunos.cloudkit.init.CloudKitResultCallback;
import com.yunos.cloudkit.init.YunOSCloudKit;

import java.util.List;

import simplecache.ACache;

/**
 * Starts the device/cloud SDK and holds what the screens and services share: the user, the bound
 * watch and its SIM's ICCID and phone number, the server calls and the cache.
 */
public class MarathonApplication extends Application {
    private static final String TAG = "MarathonApplication";
    private static final String YUNOS_APP_KEY = "marathon-yunos-app-key";
    private static final String TAE_APP_KEY = "marathon-tae-app-key";
    private static final String YUNOS_APP_SECRET = "marathon-yunos-app-secret";

    public Device device;
    public User user;
    public String iccid;
    public String phoneNum;
    public AppAction appAction;
    public ACache aCache;

    @Override
    public void onCreate() {
        super.onCreate();
        YunOSCloudKit.asyncInit(YUNOS_APP_KEY, TAE_APP_KEY, YUNOS_APP_SECRET, this,
                new YunOSCloudKit.CloudKitInitResultCallback() {
                    @Override
                    public void onFailure(String message, int code) {
                        LogUtils.i(TAG, "CloudKit init failed " + code + ": " + message);
                    }

                    @Override
                    public void onSuccess() {
                        LogUtils.i(TAG, "CloudKit init success");
                    }
                }, new CloudKitResultCallback() {
                    @Override
                    public void onFailure(String message, int code) {
                        LogUtils.i(TAG, "push channel failed " + code + ": " + message);
                    }

                    @Override
                    public void onSuccess() {
                        LogUtils.i(TAG, "push channel connected");
                    }
                });
        // the watch bound before, as the SDK stored it: the notification services run without the login screen
        List<Device> devices = DeviceManager.instance().getBindedDevices();
        if (!devices.isEmpty()) {
            device = devices.get(0);
        }
        appAction = new AppActionImpl();
        aCache = ACache.get(this);
        user = new User();
    }

    public void setImeiSn(String imei, String sn) {
        user.setImei(imei);
        user.setSn(sn);
    }

    /**
     * Forgets the signed-out account: its user and its watch, so the next account starts afresh.
     */
    public void clearUser() {
        user = new User();
        device = null;
        iccid = null;
        phoneNum = null;
    }
}
