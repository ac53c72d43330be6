/*
 * Declares how to query and change a device's binding, with results delivered to a
 * BindingListener.
 */
package com.yunos.cloudkit.devices.api;

import com.yunos.cloudkit.api.callback.BindingListener;

public interface DeviceBinder {
	boolean isBinded();
	boolean deviceBindedByOther();

	void bindDevice(DeviceConnection conn, BindingListener listener);
	void unbindDevice(DeviceConnection conn, BindingListener listener);
}
