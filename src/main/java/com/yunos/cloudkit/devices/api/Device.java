package com.yunos.cloudkit.devices.api;

/**
 * A watch known to this account. Its connection and binder fit the way it was bound.
 */
public interface Device {
    String getCuuid();

    String getDeviceToken();

    DeviceConnection getDefaultDeviceConnection();

    DeviceBinder getDeviceBinder();
}
