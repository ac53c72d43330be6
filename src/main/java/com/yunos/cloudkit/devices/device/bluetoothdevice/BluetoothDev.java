package com.yunos.cloudkit.devices.device.bluetoothdevice;

/**
 * A watch reached over Bluetooth. The card sync callback keeps the one it reports for.
 */
public class BluetoothDev {
}
