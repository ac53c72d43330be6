/*
 * Kind of link a connection uses; BluetoothDeviceConnection reports BLE_DEVICE.
 */
package com.yunos.cloudkit.devices.api;

public enum AccessType {
    CARRIER_DEVICE,
    BLE_DEVICE
}
