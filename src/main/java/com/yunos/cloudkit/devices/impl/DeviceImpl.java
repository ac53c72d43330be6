/*
 * Holds one device's address, type, mid and cuuid, and builds its connection and binder once, in
 * the constructor. The device info is read from storage by address on every call, and the token by
 * the current cuuid. Because of that, setCuuid changes which token getDeviceToken returns. Both
 * the connection and the binder receive this object.
 */
package com.yunos.cloudkit.devices.impl;

import com.yunos.cloudkit.devices.api.BindType;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceBinder;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.api.QrcodeInterpreter;
import com.yunos.cloudkit.devices.device.DeviceInfo;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;

/**
 * A watch reached through the push channel, or over Bluetooth LE when bound as BINDER_BLE. Its
 * address is the key that stores its cuuid and device info; its QR code (the bind string) tells its connection and binder where to find it.
 */
public class DeviceImpl implements Device {

    private final String mAddress;
    private final BindType mType;
    private final String mMid;
    private String mCuuid;
    private final DeviceConnectionImplBase mConnection;
    private final DeviceBinderImplBase mBinder;

    public DeviceImpl(String address, BindType type, String bindString) {
        mAddress = address;
        mType = type;
        // Starts as whatever cuuid was stored for the address. DeviceManagerImpl.newDevice
        // replaces it with the cloud's value right after construction.
        mCuuid = SharedPreferencesUtil.getCuuid(address);
        QrcodeInterpreter.QrCodeJsonInfo info = QrcodeInterpreter.getQrJsonCode(bindString);
        // When the QR interpreter returns nothing for the bind string, mid stays null.
        mMid = info == null ? null : info.mid;
        // The connection and the binder are chosen separately. A BINDER_BLE device still gets the
        // JSON-info binder, and a BINDER_INWATCH device gets a carrier connection.
        mConnection = type == BindType.BINDER_BLE ? new BluetoothDeviceConnection(this)
                : new CarrierDeviceConnection(this, bindString);
        if (type == BindType.BINDER_INWATCH) {
            mBinder = new DeviceBinderInwatch(this, bindString);
        } else {
            mBinder = new DeviceBinderJsonInfo(this);
        }
    }

    public String getAddress() {
        return mAddress;
    }

    @Override
    public String getCuuid() {
        return mCuuid;
    }

    public void setCuuid(String cuuid) {
        mCuuid = cuuid;
    }

    public BindType getType() {
        return mType;
    }

    public String getMid() {
        return mMid;
    }

    public DeviceInfo getDeviceInfo() {
        return SharedPreferencesUtil.getDeviceInfo(mAddress);
    }

    @Override
    public String getDeviceToken() {
        // The token is keyed by cuuid, while device info is keyed by address.
        return SharedPreferencesUtil.getDeviceToken(mCuuid);
    }

    @Override
    public DeviceConnection getDefaultDeviceConnection() {
        return mConnection;
    }

    @Override
    public DeviceBinder getDeviceBinder() {
        return mBinder;
    }
}
