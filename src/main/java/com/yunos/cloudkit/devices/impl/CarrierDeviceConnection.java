/*
 * Manages a device that is reached through a cloud message channel rather than a local link. The
 * constructor parses the bind string into mBindInfo and arms a delayed ping timer. connectToDevice
 * fetches the device's cuuid, token and package name from the cloud when they are not yet stored,
 * then calls getDeviceState. That method pings the device, looks up who bound it, and reports the
 * outcome to the listener on mDeviceConnectHandler. The flags mConnecting, mConnected and
 * mBindState are shared between the connect flow, the ping timer and isConnected, and sendData
 * relies on the token and package name saved by the connect flow.
 */
package com.yunos.cloudkit.devices.impl;

import android.os.Handler;
import android.os.Looper;

import com.yunos.cloudkit.account.AccountManagerImpl;
import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.OnResultCallback;
import com.yunos.cloudkit.api.callback.SendDataCallback;
import com.yunos.cloudkit.cloud.api.DeviceState;
import com.yunos.cloudkit.cloud.impl.CloudDataCenter;
import com.yunos.cloudkit.cmns.CmnsProxy;
import com.yunos.cloudkit.devices.api.AccessType;
import com.yunos.cloudkit.devices.api.BindType;
import com.yunos.cloudkit.devices.api.DeviceConnectListener;
import com.yunos.cloudkit.devices.api.QrcodeInterpreter;
import com.yunos.cloudkit.devices.device.DeviceInfo;
import com.yunos.cloudkit.init.CloudKitProfile;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.tools.CommonUtils;
import com.yunos.cloudkit.tools.StringUtils;
import com.yunos.cloudkit.tools.UTMini;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarrierDeviceConnection extends DeviceConnectionImplBase {
	private static final String TAG = CarrierDeviceConnection.class.getSimpleName();
	
	/**
	 * Set true when connectToDevice starts; cleared when a cloud lookup or ping fails, or when a
	 * ping succeeds.
	 */
	private boolean mConnecting = false;
	/**
	 * Written by the ping callbacks in getDeviceState and StartPingTimer; isConnected reads it
	 * only for BINDER_JSONINFO devices.
	 */
	private boolean mConnected = false;
	
	/**
	 * Holds at most one pending ping; StartPingTimer cancels the previous Timer before creating a
	 * new one.
	 */
	private Timer mTimer = null;
	
	
	QrcodeInterpreter.QrCodeJsonInfo mBindInfo = null;
	private String mBindString;
	
	public CarrierDeviceConnection(DeviceImpl device, String bindString)
	{
		super(device);
		mDevice = device;
		mBindString = bindString;
		mBindInfo = QrcodeInterpreter.getQrJsonCode(bindString);
		
		//send device auth req to check device is online
		StartPingTimer(60 * 1000);//1分钟后开始主动发送ping消息
	}
	
	@Override
	public String getAddress() {
		return mDevice.getAddress();
	}

	@Override
	public AccessType getAccessType() {		
		return AccessType.CARRIER_DEVICE;
	}

	@Override
	public String getCuuid() {
		return mDevice.getCuuid();
	}

	@Override
	public boolean isConnecting() {
		return mConnecting;
	}

	/**
	 * Only BINDER_JSONINFO devices are pinged, so any other bind type always counts as connected
	 * and is never blocked by sendData.
	 */
	@Override
	public boolean isConnected() {
		return mConnected || 
				mDevice.getType() != BindType.BINDER_JSONINFO;
	}
	
	@Override
	public boolean isBinded() {
		return mBindState == DEVICE_BINDED || mBindState == DEVICE_BINDBYOTHER;
	}
	
	@Override
	public boolean deviceBindedByOther() {
		return mBindState == DEVICE_BINDBYOTHER;
	}
	
	@Override
	public void getDeviceInfoFromServer()
	{
		// Without parsed QR info there is no key to look up, so the call does nothing.
		if(mBindInfo == null || mBindInfo.id==null)
			return;
		// get device info from cloud.
		CloudKitProfile.getKp();
		// The cloud key joins mid and id with an underscore, for example mid 3 and id "abc" give
		// "3_abc".
		String key = String.valueOf(mBindInfo.mid) + "_" + mBindInfo.id;
		DeviceState.getDeviceStateForKey(key, new CallCloudCallback() {
			
			@Override
			public void onSuccess(String deviceInfo) {
				CKLOG.Debug(TAG, deviceInfo);
				DeviceInfo info = CommonUtils.parseDeviceInfo(deviceInfo);
				// set qrcode to device
				try {
					// The raw bind string is embedded under "qrcode" in the detail JSON; if it is
					// not valid JSON, the detail is left unset and the rest is still saved.
					JSONObject detail = new JSONObject().put("qrcode", new JSONObject(mBindString));
					info.setDetail(detail.toString());
				} catch (JSONException e1) {
				}
				mDevice.setCuuid(info.getCuuid());
				// The cuuid is stored under the device address, while the token and package name
				// are stored under the cuuid. PingDevice and sendData read them back by cuuid
				// later.
				SharedPreferencesUtil.setCuuid(mDevice.getAddress(), info.getCuuid());
				// 保存设备信息
				SharedPreferencesUtil.setDeviceInfo(mDevice.getAddress(), info.toString());
				SharedPreferencesUtil.setDeviceToken(info.getCuuid(), info.getDeviceToken());
				SharedPreferencesUtil.setPackageName(info.getCuuid(), info.getPackageName());			
			}
			
			@Override
			public void onFail(int reponseCode) {
				CKLOG.Debug(TAG, "getDeviceInfoFromServer fail:" + reponseCode);		
			}
		});
	}
	
	@Override
	public void connectToDevice(final DeviceConnectListener listener) {
		//check device is connected
		//build auth connect to device through channel
		CKLOG.Debug(TAG, "connectToDevice");
		UTMini.sendUTData(UTMini.CARRIER_CONNECT);
		
		mConnecting = true;
		// The handler is bound to the calling thread's looper, so every listener callback runs on
		// the thread that called connectToDevice.
		if(mDeviceConnectHandler == null && listener !=null)
		{
			mDeviceConnectHandler = new Handler(Looper.myLooper());
		}
		
		// For JSON-info and in-watch devices, a missing cuuid, token or package name forces a
		// cloud lookup first, because the ping and later sends need those stored values.
		if((mDevice.getType() == BindType.BINDER_JSONINFO || mDevice.getType() == BindType.BINDER_INWATCH) &&
			(StringUtils.isEmpty(mDevice.getCuuid()) || 
			StringUtils.isEmpty(SharedPreferencesUtil.getDeviceToken(mDevice.getCuuid())) ||
			StringUtils.isEmpty(SharedPreferencesUtil.getPackageName(mDevice.getCuuid())))
		) {
			//先通过二维码获取绑定信息
			String key = String.valueOf(mBindInfo.mid) + "_" + mBindInfo.id;
			
 			DeviceState.getDeviceStateForKey(key, new CallCloudCallback() {
				
				@Override
				public void onSuccess(String deviceInfo) {
					CKLOG.Debug(TAG, deviceInfo);
					DeviceInfo info = CommonUtils.parseDeviceInfo(deviceInfo);
					// set qrcode to device
					try {
						JSONObject detail = new JSONObject().put("qrcode", new JSONObject(mBindString));
						info.setDetail(detail.toString());
					} catch (JSONException e1) {
					}
					mDevice.setCuuid(info.getCuuid());
					SharedPreferencesUtil.setCuuid(mDevice.getAddress(), info.getCuuid());
					// 保存设备信息
					SharedPreferencesUtil.setDeviceInfo(mDevice.getAddress(), info.toString());
					SharedPreferencesUtil.setDeviceToken(info.getCuuid(), info.getDeviceToken());
					SharedPreferencesUtil.setPackageName(info.getCuuid(), info.getPackageName());
					
					//继续执行连接
					getDeviceState(listener);
				}
				
				@Override
				public void onFail(int reponseCode) {
					mConnecting = false;
					CKLOG.Debug(TAG, "getDeviceState fail:" + reponseCode);		

					if(listener != null)
					{
						mDeviceConnectHandler.post(new Runnable() {
							
							@Override
							public void run() {
								listener.onDisconnected(CarrierDeviceConnection.this);		
							}
						});
					}
					UTMini.sendUTData(UTMini.CARRIER_CONNECT_FAILED,reponseCode,"getDeviceStateForKey");
				}
			});
		}
		else
		{
			getDeviceState(listener);
		}
	}

	/**
	 * Runs the ping first and asks the cloud for bind info only after the ping succeeds. Both
	 * steps are asynchronous and end in a posted listener callback.
	 */
	void getDeviceState(final DeviceConnectListener listener)
	{
		PingDevice(25*1000,new CallCloudCallback() {
			
			@Override
			public void onSuccess(String response) {
				
				mConnected = true;
				mConnecting = false;
				
				CloudDataCenter.instance().getDeviceBindInfo(getCuuid(), new CallCloudCallback(){

					@Override
					public void onSuccess(String reponse) {
						try {
							JSONArray arrays = new JSONArray(reponse);
							// Only the first array entry is used. If its kp is empty, mBindState
							// keeps its previous value.
							if(arrays.length()>0){
								JSONObject item = arrays.getJSONObject(0);
								String bindedKp = item.optString("kp");
								if (!StringUtils.isEmpty(bindedKp)) {
									// A match with this client's kp means this client holds the
									// binding; any other non-empty kp means someone else does.
									mBindState = bindedKp.equals(CloudKitProfile.getKp())?DEVICE_BINDED:DEVICE_BINDBYOTHER;
								}
							}
							NotifyState(listener, DEVICE_CONNECTED);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFail(int reponseCode) {
						if(listener != null)
						{
							mDeviceConnectHandler.post(new Runnable() {
								
								@Override
								public void run() {
									// A failed bind lookup reports DEVICE_DISCONNECTED directly
									// instead of going through NotifyState, so no bind-state
									// mapping applies. mConnected stays true here.
									listener.onConnected(CarrierDeviceConnection.this, DEVICE_DISCONNECTED);		
								}
							});
						}
						
						UTMini.sendUTData(UTMini.CARRIER_CONNECT_FAILED,reponseCode,"getDeviceStateForKey");
					}
					
				});
			}
			
			@Override
			public void onFail(int reponseCode) {
				CKLOG.Debug(TAG, "PingDevice, code:"+reponseCode);
				mConnecting = false;
				NotifyState(listener, DEVICE_DISCONNECTED);
			}
		});
	}
	
	/**
	 * The result is posted only when both the listener and the handler exist; otherwise nothing is
	 * reported.
	 */
	void NotifyState(final DeviceConnectListener listener, final int state) {
		if(listener != null && mDeviceConnectHandler!=null)
		{
			mDeviceConnectHandler.post(new Runnable() {
				
				@Override
				public void run() {
					int notifystate = state;
					// A successful connection is refined by bind state. For example, with
					// mBindState equal to DEVICE_BINDBYOTHER, the listener receives
					// DEVICE_BINDBYOTHER, and a failure event is sent with that value.
					if(state == DEVICE_CONNECTED)
					{
						if(deviceBindedByOther())
							notifystate = DEVICE_BINDBYOTHER;
						else if(isBinded())
							notifystate = DEVICE_BINDED;
					}
					
					if(notifystate==DEVICE_CONNECTED)
						UTMini.sendUTData(UTMini.CARRIER_CONNECT_SUCCESS);
					else if(notifystate != DEVICE_CONNECTING)
						UTMini.sendUTData(UTMini.CARRIER_CONNECT_FAILED,notifystate,"");
					
					listener.onConnected(CarrierDeviceConnection.this, notifystate);		
				}
			});
		}
	}
	
	/**
	 * Schedules a single check after timeval milliseconds. The callback reschedules it, which
	 * keeps the checks repeating. Other bind types never get a timer.
	 */
	void StartPingTimer(int timeval) {
		
		if(mDevice.getType() == BindType.BINDER_JSONINFO)
		{		
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					
					CloudDataCenter.instance().testDeviceIsOnline(getCuuid(), new OnResultCallback(){

						@Override
						public void onResult(int aResult) {
							// Online results re-ping after 2 minutes and a -1 result re-pings
							// after 30 seconds. Any other result schedules nothing, so periodic
							// pinging stops and its timer is released.
							if(aResult == 0)
							{
								mConnected = true;
								StartPingTimer(120*1000);//2分钟后再次ping
							}
							else if(aResult == -1) {
								mConnected = false;
								StartPingTimer(30*1000);
							}
							else {
								mTimer.cancel();
							}
						}
						
					});														
				}
			};
			
			if(mTimer!=null)
			{
				mTimer.cancel();//关闭新开始
			}
			
			// Timer.schedule with a single delay runs the task once on the new timer's own thread.
			mTimer = new Timer();
			mTimer.schedule(task, timeval); 
		}
	}
	
	/**
	 * Sends an SAUTH command carrying the current user id, using the stored package name and
	 * token. The callback gets the channel's reply, or a failure after the timeout.
	 */
	void PingDevice(int timeout, CallCloudCallback callback)
	{
		CKLOG.Debug(TAG, "PingDevice...");
		if(mDevice.getType() == BindType.BINDER_JSONINFO)
		{
			//{ "cmd":"SAUTH", "data":{"userid":"xx"}}
			try {
				JSONObject auth = new JSONObject()
						.put("cmd", "SAUTH")
						.put("data", new JSONObject().put("userid", AccountManagerImpl.instance().getUserId()));

				String desPackageName = SharedPreferencesUtil.getPackageName(getCuuid()); 
				String desDevToken = SharedPreferencesUtil.getDeviceToken(getCuuid());

				CmnsProxy.instance().sendMessageToDevice(auth, 510, desPackageName, desDevToken, 
						timeout, 
						callback); 
			} catch (JSONException e) {
				e.printStackTrace();
				// A JSON build error is reported through the same callback, so getDeviceState
				// still reaches its failure branch.
				callback.onFail(-10);
			}
			
		}
		else
			callback.onSuccess("");
	}
	
	
	/**
	 * Leaves mConnected, mBindState and the ping timer unchanged.
	 */
	@Override
	public void disconnectFromDevice() {
		//do nothing, we don't hold device context.
		CKLOG.Error("the function must not be called!");
	}

	@Override
	public void sendData(JSONObject data, int category,SendDataCallback callback) {
		// Uses a default timeout of 30000 ms.
		sendData(data, category, 30000, callback);
	}
	
	@Override
	public void sendData(JSONObject data, int category, int timeoutMS,
			SendDataCallback callback) {
		// client--> cmns->device, device i recv this message ,
		// the msg category must be one of sending msg category
		 String desPackageName = SharedPreferencesUtil.getPackageName(getCuuid()); 
		 sendData(data,category,desPackageName,timeoutMS,callback);
	}
	@Override
	public void sendData(JSONObject data, int category,String destPackageName,int timeoutMS,final SendDataCallback callback) {
		// When the device is not connected, the callback fails at once with -9 and nothing is
		// sent.
		if(!this.isConnected())
			callback.onFail(-9);
		else{
			String desDevToken = SharedPreferencesUtil.getDeviceToken(getCuuid());
			// Wraps the cloud callback so the caller's SendDataCallback receives the reply or the
			// failure code unchanged.
			CmnsProxy.instance().sendMessageToDevice(data, category, destPackageName, desDevToken, timeoutMS,
					new CallCloudCallback(){

						@Override
						public void onSuccess(String data) {
							callback.onSuccess(data);
						}

						@Override
						public void onFail(int reponseCode) {
							callback.onFail(reponseCode);
						}
				
					});
	}
	}
	
	@Override
	public void onReceiveSvrData(String cmd, String content, String occurTime) {
		// Hands server-pushed data to the dispatcher; note that the argument order is content,
		// cmd, occurTime.
		mDataDispatch.dispatch(content, cmd, occurTime);
	}
}
