/*
 * Read-only view of a device's identity and version strings. RefreshProperty reloads them over a
 * connection and reports through PropertyListener, with onSuccess or onFail carrying an error
 * code.
 */
package com.yunos.cloudkit.devices.api;

import com.yunos.cloudkit.api.callback.ResponseCode;

public interface DeviceProperty {
    interface PropertyListener extends ResponseCode {
        public void onSuccess();
        public void onFail(int code);
    }

    String getType();
    
    String getDeviceModel();

    String getDevicePhoneNumber();
    
    String getInternalName();

    String getInternalVersion();

    String getModel();

    String getVersion();

    String getManufacturer();

    void RefreshProperty(DeviceConnection conn,
                                 PropertyListener listener);

    @Override
    String toString();
}
