package com.yunos.cloudkit.devices.api;

/**
 * onConnected gets DeviceConnection's state codes: 5 connected, 6 bound by this account, 7 bound
 * by another, 1 failed.
 */
public interface DeviceConnectListener {
    void onConnecting(DeviceConnection conn);

    void onDisconnected(DeviceConnection conn);

    void onConnected(DeviceConnection conn, int state);
}
