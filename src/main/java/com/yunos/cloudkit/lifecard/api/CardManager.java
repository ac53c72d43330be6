package com.yunos.cloudkit.lifecard.api;

import com.yunos.cloudkit.api.callback.OnResultCallback;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceManager;
import com.yunos.cloudkit.lifecard.CloudCardDataCenter;
import com.yunos.cloudkit.tools.CKLOG;

import java.util.ArrayList;
import java.util.List;

/**
 * Syncs the life cards of some services to the bound watch. The callback gets 0 when done, 5001
 * when another page waits, -3 when no watch is bound, else the failure code.
 */
public class CardManager {

    private static final String TAG = CardManager.class.getSimpleName();
    private static CardManager sInstance = null;

    public static synchronized CardManager instance() {
        if (sInstance == null) {
            sInstance = new CardManager();
        }
        return sInstance;
    }

    private CardManager() {
    }

    public void syncCardToDevice(ArrayList<String> serviceIds, OnResultCallback callback) {
        List<Device> devices = DeviceManager.instance().getBindedDevices();
        if (devices == null || devices.isEmpty()) {
            CKLOG.Error(TAG, "no bound device to sync cards to");
            callback.onResult(-3);
            return;
        }
        CloudCardDataCenter.instance().getServerCardDataList(serviceIds, callback,
                devices.get(0).getDefaultDeviceConnection());
    }
}
