/*
 * Keeps the device a binder acts for and sends each bind and unbind to the subclass's doBind and
 * doUnBind. Subclasses report results through bindNotify and register devices with the cloud
 * through bindDeviceToCloud. The bind state is read from the device's default connection rather
 * than kept here.
 */
package com.yunos.cloudkit.devices.impl;

import com.yunos.cloudkit.api.callback.BindingListener;
import com.yunos.cloudkit.cloud.impl.CloudDataCenter;
import com.yunos.cloudkit.devices.api.DeviceBinder;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.device.DeviceInfo;

/**
 * Binding steps shared by the binders; each binder says how it binds and unbinds its device.
 */
public abstract class DeviceBinderImplBase implements DeviceBinder {

    protected DeviceImpl mDevice;

    public DeviceBinderImplBase(DeviceImpl device) {
        mDevice = device;
    }

    protected abstract void doBind(DeviceConnection conn, BindingListener listener);

    protected abstract void doUnBind(DeviceConnection conn, DeviceInfo info, BindingListener listener);

    @Override
    public void bindDevice(DeviceConnection conn, BindingListener listener) {
        doBind(conn, listener);
    }

    @Override
    public void unbindDevice(DeviceConnection conn, BindingListener listener) {
        // The device info is looked up from storage by the device's address on every call, so it
        // reflects the latest stored record.
        doUnBind(conn, mDevice.getDeviceInfo(), listener);
    }

    @Override
    public boolean isBinded() {
        // The cast only succeeds when the device's default connection extends
        // DeviceConnectionImplBase.
        return ((DeviceConnectionImplBase) mDevice.getDefaultDeviceConnection()).isBinded();
    }

    protected void bindNotify(BindingListener listener, boolean success, int code) {
        if (success) {
            listener.onSuccess(code);
        } else {
            listener.onFail(code);
        }
    }

    protected void bindDeviceToCloud(DeviceConnection conn, DeviceInfo info, BindingListener listener,
            String action) {
        CloudDataCenter.instance().bindDeviceToCloud(conn, info, listener, action);
    }
}
