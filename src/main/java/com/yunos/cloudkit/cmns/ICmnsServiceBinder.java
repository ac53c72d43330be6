/*
 * Contract between CmnsProxy and the bridge service's binder; the proxy casts the bound binder to
 * this type and calls it directly.
 */
package com.yunos.cloudkit.cmns;

import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.RemoteInitCallback;
import com.yunos.cloudkit.api.callback.UploadCloudDataCallback;

import org.json.JSONObject;

//interface to bind  CmnServieBinder and CmnsProxy
public interface ICmnsServiceBinder {
	/**
	 * tbAppKey receives the same value the other classes call taekey.
	 */
	public void init(String yunoskey, String appSecret, String tbAppKey);
	public void setInitListener(RemoteInitCallback listener);
	public void setKp(String kp);
	public boolean isCmnsConnected();
	public String getDeviceId();
	public String getAppDeviceToken();
	public void sendMessageToDevice(JSONObject jsondata, int category,
			String destPackageName, String deviceToken, int timeout,
			CallCloudCallback listener);
	
	public void uploadDataToServer(String data, String type, String cuuid, 
			boolean sendToPublicServer, long occurtime, UploadCloudDataCallback listener);
}
