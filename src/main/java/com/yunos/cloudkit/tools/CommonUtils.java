/*
 * Converts device records between JSON and DeviceInfo. parseDeviceInfo(JSONObject) reads a fixed
 * set of keys into the DeviceInfo constructor and then SetExInfo. packDeviceInfo writes those same
 * key names back, so output from one can be read by the other. The String overload parses the text
 * first and then delegates to the JSONObject version.
 */
package com.yunos.cloudkit.tools;

import com.yunos.cloudkit.devices.device.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {
    final static String TAG = "CommonUtils";
    /**
     * Missing keys become empty strings through optString, so no key is required; a null object
     * argument would throw.
     */
    public static DeviceInfo parseDeviceInfo(JSONObject bindDeviceInfo){
    	String cuuid = bindDeviceInfo.optString("cuuid");
    	String type = bindDeviceInfo.optString("deviceType");
    	String manufacturer=bindDeviceInfo.optString("manufacturer");
    	String model = bindDeviceInfo.optString("deviceModel");
    	String innerModel = bindDeviceInfo.optString("deviceInnerModel");
    	String version = bindDeviceInfo.optString("osVersion");
    	String internalVersion = bindDeviceInfo.optString("osInnerVersion");
    	String deviceToken = bindDeviceInfo.optString("devDeviceToken");
    	String packageName = bindDeviceInfo.optString("packageName");
    	
    	String imei=bindDeviceInfo.optString("imei");
    	String mac=bindDeviceInfo.optString("btmac");
    	String phoneNumber=bindDeviceInfo.optString("phoneNumber");
    	String detail = bindDeviceInfo.optString("detail");
    	// Only the device identifier and package name are logged.
    	CKLOG.Debug(TAG, "cuuid="+cuuid+";packageName="+packageName);
    	DeviceInfo deviceInfo = new DeviceInfo(type,manufacturer,"model",model,innerModel,"ostype",version, internalVersion, detail==null?"{}":detail);
    	// Identity and contact fields are attached after construction rather than through the
    	// constructor.
    	deviceInfo.SetExInfo(cuuid, packageName, deviceToken,imei, mac, phoneNumber);
    	return deviceInfo;
    }
    
    /**
     * Returns "{}" if any put throws JSONException, and any partly built object is discarded.
     */
    public static String packDeviceInfo(DeviceInfo deviceInfo){
    	String str = "{}";
    	try {
			JSONObject json = new JSONObject();
			json.put("cuuid", deviceInfo.getCuuid());
			json.put("deviceType", deviceInfo.getType());
			json.put("manufacturer", deviceInfo.getManufacturer());
			json.put("deviceModel", deviceInfo.getModel());
			json.put("deviceInnerModel", deviceInfo.getInternalName());
			json.put("osVersion", deviceInfo.getVersion());
			json.put("osInnerVersion", deviceInfo.getInternalVersion());
			json.put("devDeviceToken", deviceInfo.getDeviceToken());
			json.put("packageName", deviceInfo.getPackageName());

			json.put("imei", deviceInfo.getImei());
			json.put("btmac", deviceInfo.getMac());
			json.put("phoneNumber", deviceInfo.getPhoneNumber());

			json.put("detail", deviceInfo.getDetail());
			str = json.toString();
		} catch (JSONException e) {

		}
    	return str;
    }
    
    /**
     * Returns null for null input or for text that is not a valid JSON object; the parse error is
     * printed, not thrown.
     */
    public static DeviceInfo parseDeviceInfo(String bindDeviceInfo){
    	DeviceInfo res = null;
    	try {
    		if(null==bindDeviceInfo) return res;
            JSONObject deviceJson = new JSONObject(bindDeviceInfo);
            res = parseDeviceInfo(deviceJson);
        } catch (JSONException e) {
            e.printStackTrace(); 
        }
    	return res;
    }
}
