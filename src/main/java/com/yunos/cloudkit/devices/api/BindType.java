/*
 * Lists four binding kinds as plain constants with no data or behavior.
 */
package com.yunos.cloudkit.devices.api;

public enum BindType {
	BINDER_BT,
	BINDER_BLE,
	BINDER_INWATCH,
	BINDER_JSONINFO
}
