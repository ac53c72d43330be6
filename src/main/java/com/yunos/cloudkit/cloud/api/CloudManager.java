/*
 * Lazily created singleton that forwards cloud operations to CloudDataCenter or CmnsProxy. Most
 * methods build a JSON payload, push it to the handler target under a command name, and map the
 * outcome onto an OnResultCallback: 0 for success, the received code for failure, and -10 when the
 * payload cannot be built. Some methods pass the caller's CallCloudCallback through unchanged, so
 * the caller gets the raw result string. The session key (kp) is read from CloudKitProfile or
 * SharedPreferencesUtil, depending on the method. getDeviceLocationInfo pairs a push request with
 * a server-data observer on the device connection, which waits for the position reply.
 */
package com.yunos.cloudkit.cloud.api;

import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.OnResultCallback;
import com.yunos.cloudkit.api.callback.UploadCloudDataCallback;
import com.yunos.cloudkit.cloud.TargetConfig;
import com.yunos.cloudkit.cloud.impl.CloudDataCenter;
import com.yunos.cloudkit.cmns.CmnsProxy;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.impl.DeviceConnectionImplBase;
import com.yunos.cloudkit.devices.impl.ServerDataObserverModel;
import com.yunos.cloudkit.init.CloudKitProfile;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.tools.UTMini;
import com.yunos.cloudkit.utils.OSUtils;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudManager {
	
	protected final static String TAG = CloudManager.class.getSimpleName();
	
	/**
	 * Created on the first instance() call; the synchronized accessor keeps concurrent first calls
	 * from making two.
	 */
	private static CloudManager sInstance = null;
	
	private CloudManager() {
		
	}

	public synchronized static CloudManager instance() {
		if (sInstance == null) {
			sInstance = new CloudManager();
		}

		return sInstance;
	}
	
	/**
	 * Empty body, so the flag has no effect here.
	 */
	public void initWithServerType(boolean usesmartcloud) {
	}
	
	/**
	 * 从云端获取数据
	 * @param urlStr 
	 * @param params 参数
	 * @param listener 回调接口
	 */
	public void getDataFromCloud(String urlStr, Map<String, Object> params, CallCloudCallback listener) {
		// Pure pass-through; the result and any error reach the listener from CloudDataCenter.
		CloudDataCenter.instance().requestCloud(urlStr, params, listener);
	}
	
	/**
	 * 往云端同步数据
	 * @param data 数据
	 * @param category 数据节目
	 * @param cuuid 设备id
	 * @param sendToPublicServer 是否同步到公网
	 * @param occurtime
	 * @param listener 回调接口
	 */
	public void syncDatatoCloud(String data, String category, String cuuid, boolean sendToPublicServer, long occurtime, UploadCloudDataCallback listener) {
		// The login check runs before the CMNS check, so a caller who is not logged in gets "not
		// login!" even when CMNS is also down.
		String kp = CloudKitProfile.getKp();
		if(kp == null || "".equalsIgnoreCase(kp)) {
			listener.onSendError("not login!");
			return;
		}
		
		// Without a CMNS connection nothing is sent and the listener gets the error.
		if(!CmnsProxy.instance().isCmnsConnected()) {
			CKLOG.Error(TAG, "cmns server is not connected !");
			listener.onSendError("cmns server is not connected !");
			return;
		}
		
		CmnsProxy.instance().uploadDataToServer(data, category, cuuid, sendToPublicServer, occurtime, listener);
	}
	
	/**
	 * 获取用户绑定的设备列表
	 * @param offset
	 * @param limit
	 * @param listener
	 */
	public void getUserBindDevices(int offset, int limit, CallCloudCallback listener) {
		
		// Unlike the other methods, kp comes from SharedPreferencesUtil, and it is not checked
		// before the request.
		String kp = SharedPreferencesUtil.getKp();
		CloudDataCenter.instance().getUserBindDevices(kp, offset, limit, listener);
	}
	
	/**
	 * 获取历史曲线数据
	 * @param cuuid
	 * @param dataType
	 * @param from
	 * @param begin
	 * @param end
	 * @param index
	 * @param max
	 * @param listener
	 */
	public void getUploadRawData(String cuuid, int dataType, int from, long begin, long end, int index, int max, CallCloudCallback listener) {
		
		
		// No login check; kp is passed on as it is, even when null or empty.
		String kp = CloudKitProfile.getKp();
		
		CloudDataCenter.instance().getUploadRawData(kp,cuuid, dataType, from, begin, end, index, max, listener);
	}
	
	/**
	 * 保存用户信息
	 * @param phone
	 * @param callback
	 */
	public void saveUserInfo(String phone,OnResultCallback callback) {
	   
		JSONObject jsonobj = new JSONObject();
		try {
			jsonobj.put("phone", phone);
			jsonobj.put("mobileOs", OSUtils.getOsTypeString());
		} catch (JSONException e) {
			// -10 marks a payload-building failure, the same code used by pushNotice and
			// synchronizeResource.
			callback.onResult(-10);
			return;
		}
		
		
		// The adapter discards the result string: success becomes onResult(0) and a failure
		// forwards its code.
		CloudDataCenter.instance().PushMessageToIdc(TargetConfig.getTargetName_handler(), "idc.user.save", jsonobj, new CallCloudCallback() {

			@Override
			public void onSuccess(String result) {
				callback.onResult(0);
			}

			@Override
			public void onFail(int reponseCode) {
				callback.onResult(reponseCode);
			}
		} );
	}
	
	/**
	 * 获取设备位置信息
	 * @param device
	 * @param listener
	 */
	public void getDeviceLocationInfo(Device device, CallCloudCallback listener) {
		
		// The attempt is recorded before any request is built.
		UTMini.sendUTData(UTMini.GET_DEVICE_LOCATION);
		
		JSONObject params = new JSONObject();
		try {
			params.put("cuuid", device.getCuuid());
			
			// The cast requires the default connection to be a DeviceConnectionImplBase. When it
			// is null, no observer is registered and only a push failure reaches the listener.
			final DeviceConnectionImplBase conn = (DeviceConnectionImplBase) device
					.getDefaultDeviceConnection();
			 if(conn != null) {
				 // Removes itself on the first reply, so the listener gets one onSuccess with the
				 // position data.
				 DeviceConnection.ServerDataObserver observer = new DeviceConnection.ServerDataObserver() {
					@Override
					public void onReceiveData(String data, String cmd, String occurTime) {
						CKLOG.Debug(TAG, "ServerDataObserver onReceiveData...data="+data);
						conn.unRegisterServerDataObserver(this, "result.position.get");
						listener.onSuccess(data);
						
						UTMini.sendUTData(UTMini.GET_DEVICE_LOCATION_SUCCESS);
					}
				};
				
				// On timeout the observer is removed and the listener gets onFail(-1).
				ServerDataObserverModel model = new ServerDataObserverModel(observer, -1) {
					
					@Override
					public void onTimeout() {
						CKLOG.Info(TAG, "getDeviceLocationInfo timeout");
						conn.unRegisterServerDataObserver(observer, "result.position.get");
						listener.onFail(-1);
						UTMini.sendUTData(UTMini.GET_DEVICE_LOCATION_FAILED, -1, "time out");
					}
				};
				
				//统一观察类型
				conn.registerServerDataObserver(model, "result.position.get");
			}
			
			
			
			// The observer is registered before the push, so a fast reply still finds it. The
			// push's own success is only logged, because the location arrives through the
			// observer.
			CloudDataCenter.instance().PushMessageToIdc(TargetConfig.getTargetName_handler(), "yunos.idc.position.device.get", params, new CallCloudCallback() {
				@Override
				public void onSuccess(String result) {
					CKLOG.Debug(TAG, "PushMessageToIdc yunos.idc.position.device.get...success="+result);
				}
				
				@Override
				public void onFail(int reponseCode) {
					listener.onFail(reponseCode);
					UTMini.sendUTData(UTMini.GET_DEVICE_LOCATION_FAILED, reponseCode, "PushMessageToIdc error");
				}
			});
			
			
			
		} catch (JSONException e) {
			// A JSON error here reports -1, not the -10 used by the other methods.
			e.printStackTrace();
			listener.onFail(-1);
		}
	}
	
	
	/**
	 * @param cuuid
	 * @param noticeName
	 * @param dataType
	 * @param content
	 * @param receiverScope
	 * @param receiverType
	 * @param callback
	 */
	public void pushNotice(String cuuid, String noticeName, int dataType, JSONObject content, int receiverScope, int receiverType, OnResultCallback callback) {
	   
		// "from" is fixed at 0; the scope and receiver type are taken from the caller.
		JSONObject jsonobj = new JSONObject();
		try {
			jsonobj.put("cuuid", cuuid)
			       .put("dataType", dataType)
			       .put("from", 0)
			       .put("noticeName", noticeName)
			       .put("content", content)
			       .put("receiverScope", receiverScope)
			       .put("receiverType", receiverType);
		} catch (JSONException e) {
			callback.onResult(-10);
			return;
		}
		
		
		CloudDataCenter.instance().PushMessageToIdc(TargetConfig.getTargetName_handler(), "idc.notice.push", jsonobj, new CallCloudCallback() {

			@Override
			public void onSuccess(String result) {
				callback.onResult(0);
			}

			@Override
			public void onFail(int reponseCode) {
				callback.onResult(reponseCode);
			}
		} );
	}
	
    /**
     * @param cuuid
     * @param packageName
     * @param noticeName
     * @param dataType
     * @param content
     * @param callback
     */
	public void pushNotice(String cuuid, String packageName, String noticeName, int dataType, JSONObject content, OnResultCallback callback) {
	   
		// This overload targets an app package on one device: receiverType is fixed at 1 and
		// sendInfo carries this app's device token.
		JSONObject jsonobj = new JSONObject();
		try {
			jsonobj.put("receiverCuuid", cuuid)
			       .put("receiverAppPackage", packageName)
			       .put("dataType", dataType)
			       .put("from", 0)
			       .put("sendInfo", CloudKitProfile.getAppDeviceToken())
			       .put("noticeName", noticeName)
			       .put("content", content)
			       .put("receiverType", 1);
		} catch (JSONException e) {
			callback.onResult(-10);
			return;
		}
		
		
		CloudDataCenter.instance().PushMessageToIdc(TargetConfig.getTargetName_handler(), "idc.notice.push2Device", jsonobj, new CallCloudCallback() {

			@Override
			public void onSuccess(String result) {
				callback.onResult(0);
			}

			@Override
			public void onFail(int reponseCode) {
				callback.onResult(reponseCode);
			}
		} );
	}
	
	/**
	 * 清除cuuid相关的所有数据
	 * @param cuuid
	 */
	public void clearAllDataByCuuid(String cuuid, final CallCloudCallback callback) {
		JSONObject jsonobj = new JSONObject();
		try {
			jsonobj.put("cuuid", cuuid);
		} catch (JSONException e) {
			// On a JSON error this returns without calling the callback. The same holds for
			// getNoticeList below.
			return;
		}
		
		// The caller's callback is passed through, so on success it gets the raw result string.
		CloudDataCenter.instance().PushMessageToIdc(TargetConfig.getTargetName_handler(), "idc.data.washByCuuid", jsonobj, callback);
	}
	
	/**
	 * 获取通知列表
	 * @param cuuid
	 * @param dataType
	 * @param limit
	 * @param callback
	 */
	public void getNoticeList(String cuuid, int dataType, int limit, final CallCloudCallback callback) {
		JSONObject jsonobj = new JSONObject();
		try {
			jsonobj.put("cuuid", cuuid)
			.put("dataType", dataType)
			.put("limit", limit);
		} catch (JSONException e) {
			return;
		}
		// As in clearAllDataByCuuid, the callback gets the raw result, and a JSON error returns
		// without calling it.
		CloudDataCenter.instance().PushMessageToIdc(TargetConfig.getTargetName_handler(), "idc.notice.messageList", jsonobj, callback);
	}
	
	/**
	 * 资源同步数据出发
	 * @param cuuid
	 * @param djangoId
	 * @param callback
	 */
	public void synchronizeResource(String cuuid, String djangoId, final OnResultCallback callback) {
		JSONObject jsonobj = new JSONObject();
		try {
			jsonobj.put("cuuid", cuuid)
			.put("djangoId", djangoId);
		} catch (JSONException e) {
			callback.onResult(-10);
			return;
		}
		
		// Same adapter as saveUserInfo: success maps to 0 and a failure forwards its code.
		CloudDataCenter.instance().PushMessageToIdc(TargetConfig.getTargetName_handler(), "yunos.idc.django.resource.synchronize", jsonobj, new CallCloudCallback() {
			@Override
			public void onSuccess(String result) {
				callback.onResult(0);
			}
			
			@Override
			public void onFail(int reponseCode) {
				callback.onResult(reponseCode);
			}
		} );
	}
	
}
