/*
 * Static helpers over the DeviceInfo DAO of Db's shared session. They insert a row built from
 * IMEI, ICCID, phone and time, delete all rows, list all rows and count them, serving the save,
 * clear and export actions of ActivityTools.
 */
package com.syderia.marathon.hidetools;

import android.content.Context;

import com.syderia.marathon.data.model.DeviceInfo;

import java.util.Date;
import java.util.List;

public class DbAction {
	public static void addDevice(String imei, String iccid, String phone_number, Date date,Context context) throws Exception {
		DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.setImei(imei);
		deviceInfo.setIccid(iccid);
		deviceInfo.setPhone_number(phone_number);
		deviceInfo.setTime(date);
		// Insert failures propagate to the caller, which ActivityTools.save reports as duplicate
		// data.
		Db.getDefaultDaoSession(context).getDeviceInfoDao().insert(deviceInfo);
	}
	
	public static void clearAllDevice(Context context){
		Db.getDefaultDaoSession(context).getDeviceInfoDao().deleteAll();
	}
	
	public static List<DeviceInfo> getDeviceList(Context context){
		return Db.getDefaultDaoSession(context).getDeviceInfoDao().queryBuilder().list();
	}
	
	public static long getDeviceSize(Context context){
		return Db.getDefaultDaoSession(context).getDeviceInfoDao().count();
	}
}
