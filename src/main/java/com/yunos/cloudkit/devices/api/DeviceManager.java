package com.yunos.cloudkit.devices.api;

import com.yunos.cloudkit.api.callback.OnResultCallback;
import com.yunos.cloudkit.devices.impl.DeviceManagerImpl;

import java.util.List;

/**
 * The devices bound to the signed-in account. SyncDeviceList reports 0 on success and the
 * failing code otherwise; the callback may come on any thread.
 */
public abstract class DeviceManager {

    public static DeviceManager instance() {
        return DeviceManagerImpl.instance();
    }

    public abstract void SyncDeviceList(OnResultCallback callback);

    public abstract List<Device> getBindedDevices();

    public abstract void removeDevice(Device device);

    /**
     * A device for the text of its QR code: a JSON code makes a JSON-info device, any other
     * code (a URL holding mid and id) an inwatch device. Null when the code names no device.
     */
    public abstract Device createDevice(String qrCode);
}
