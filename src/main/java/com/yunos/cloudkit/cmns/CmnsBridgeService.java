/*
 * Bridges the app to the CMNS client service declared in this app's own package. init binds that
 * service. Once it connects, the bridge registers a receiver for connection-status and message
 * broadcasts and asks for a signed connection. Callers use the inner binder to check connection
 * state, read identifiers, send device messages through a send-task manager and upload data.
 * Incoming broadcasts are matched to pending sends, re-broadcast to this package under fixed
 * actions, or, for IDC notices, both re-broadcast and reported upstream. The SDK handle, the task
 * manager and the receiver context exist only between connect and disconnect.
 */
package com.yunos.cloudkit.cmns;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.yunos.baseservice.cmns_client.sdk.AppDeviceToken;
import com.yunos.baseservice.cmns_client.sdk.CmnsAndroidClientSDK;
import com.yunos.baseservice.cmns_client.sdk.MessageResult;
import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.RemoteInitCallback;
import com.yunos.cloudkit.api.callback.UploadCloudDataCallback;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.tools.StringUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CmnsBridgeService extends Service {
	private static final String TAG = "CmnsBridgeService";
	/**
	 * Actions and extra keys used when re-broadcasting CMNS messages inside this package;
	 * cmnsConnectStatus is instead an action received from CMNS.
	 */
	public static final String cmnsFota = "com.yunos.cloudkit.cmns.FOTA_UPDATE"; 
	public static final String cmnsCloudCard = "com.yunos.cloudkit.cmns.CloudCard";
	public static final String cmnsDataDispatch = "com.yunos.cloudkit.cmns.DATA_DISPATCH";
	public static final String cmnsDataKey = "payload";
	public static final String cmnsConnectStatus = "com.yunos.cmns.ConnectStatus";
	public static final String cmnsP2pPayloadKey = "p2pPayload"; // p2pPayload
	public static final String cmnsIdcServerPayloadKey = "p2pServer"; // idc

	/**
	 * Per-package action names filled in by init from getPackageName(); they stay null until init
	 * runs, which onDestroy uses to decide whether to unbind.
	 */
	private String actionFota;
	private String actionCloudcard;
	private String actionIdcServer;
	private String actionIdcServerSandbox;
	private String actionP2P;

	private CmnsBridgeServiceBinder mBinder = new CmnsBridgeServiceBinder();
	private CmnsAndroidClientSDK mCmnsClientSdk = null;
	private SendP2PTaskMgr mSendTaskMgr = null;

	/**
	 * Credentials come from init and setKp; mAppToken caches the device token once the
	 * asynchronous fetch in getAppDeviceToken succeeds.
	 */
	private String mYunosKey = null;
	private String mTaeKey = null;
	private String mAppSecret = null;
	private String mAppToken = null;
	private String mKp = null;
	/**
	 * Set when the receiver is registered and cleared when it is unregistered, so a non-null value
	 * means the receiver still has to be unregistered.
	 */
	private Context mCtx = null;
	
	/**
	 * Values of the status extra in the connect-status broadcast; every other value except -1 is
	 * reported as a failure.
	 */
	private final int CONN_STATUS_CHANGE_CONNECTED = 0;
	private final int CONN_STATUS_NETWORK_ERROR = 20000;
	private static final String defaultAppKey = "23211284"; //公有云的时候，appkey设置为23211284
	
	private RemoteInitCallback mListener;
	/**
	 * Holds the pending 2-second reconnect after a network-error status; it is replaced on each
	 * such status, so at most one retry is pending.
	 */
	private Timer mTimer = null;

	/**
	 * exposed interface of service to clients
	 * 
	 */
	public class CmnsBridgeServiceBinder extends Binder implements ICmnsServiceBinder{
		public CmnsBridgeServiceBinder() {
			CKLOG.Debug(TAG, "CmnsBridgeServiceBinder is created");
		}

		public void init(String yunoskey, String appSecret, String taekey) {
			CmnsBridgeService.this.init(yunoskey, appSecret, taekey);
		}
		
		@Override
		public void setInitListener(RemoteInitCallback listener) {
			mListener = listener;
		}
		
		@Override
		public void setKp(String kp) {
			mKp = kp;
		}

		/**
		 * Returns false when the SDK is not bound or the remote call throws.
		 */
		@Override
		public boolean isCmnsConnected() {
			try {
				if (mCmnsClientSdk == null ) return false;
				if (mCmnsClientSdk.isConnected()) return true;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		public String getDeviceId() {
			// Stays an empty string when the SDK is not bound or the remote call fails.
			String deviceId = "";
			try {
				deviceId = (mCmnsClientSdk != null)?mCmnsClientSdk.getDeviceId():"";
			} catch (RemoteException e) {
			}
			return deviceId;
		}

		@Override
		public String getAppDeviceToken() {
			// The token arrives through a callback, so the first call only starts the request and
			// returns an empty string. Later calls return the cached value once the callback has
			// stored a token that came with no error. A failed request leaves mAppToken null, so
			// the next call asks again.
			if (mAppToken == null){
				try{
					AppDeviceToken appToken = new AppDeviceToken.Stub() {
						@Override
						public void getAppDeviceToken(final String token, final String error)
								throws RemoteException {
							if(!StringUtils.isEmpty(error)) {
								CKLOG.Error(TAG,"getAppDeviceToken  error: "+error);
							} else {
								mAppToken = token;
							}
						}
					};

					mCmnsClientSdk.getAppDeviceToken(mYunosKey, appToken);
				} catch (RemoteException e){
					CKLOG.Error(TAG,"Exception in getAppDeviceToken"+e.toString());
				} catch (Exception e){
				    CKLOG.Error(TAG,"Exception in getAppDeviceToken"+e.toString());
				}
				return "";
			}
			return mAppToken;
		}

		@Override
		public void sendMessageToDevice(JSONObject jsondata, int category,
				String destPackageName, String deviceToken, int timeout,
				CallCloudCallback callback) {
			
			// mSendTaskMgr exists only while the CMNS service is connected. Before that, and after
			// a disconnect, the caller gets -11.
			if (mSendTaskMgr == null){
				callback.onFail(-11);
				return;
			}
			CKLOG.Debug(TAG,"mAppToken="+mAppToken);
			// Passes the token cached by getAppDeviceToken and this app's package name as the
			// sender.
			mSendTaskMgr.sendMessageToDevice(mAppToken, getPackageName(), jsondata, category,
					destPackageName, deviceToken, timeout, callback);
		}

		@Override
		public void uploadDataToServer(String data, String type, String cuuid,
				boolean sendToPublicServer, long occurtime, UploadCloudDataCallback listener) {
			
			// data, type and cuuid must all be non-empty.
			if (StringUtils.isOneParamEmpty("in CmnsBridgeService uploadDataToServer", data,type,cuuid)) {
				listener.onSendError("uploadDataToServer failed!, some parameters are empty!");
                return;
			}
			// The body adds the account kp and the app key from init to the caller's fields, e.g.
			// {"kp":k,"cuuid":c,"value":d,"type":t,"appkey":a,"occurtime":o}.
			JSONObject json_msg = new JSONObject();
			try {
				json_msg.put("kp", mKp);
				json_msg.put("cuuid", cuuid);
				json_msg.put("value", data);
				json_msg.put("type", type);
				json_msg.put("appkey", mTaeKey);
				json_msg.put("occurtime", occurtime);
			} catch (JSONException e) {
				CKLOG.Error(TAG,"exception in uploadDataToServer: "+ e.toString());
				listener.onSendError("exception in uploadDataToServer: " + e.toString());
			}
			this.sendAppData("uploadData", json_msg.toString(), sendToPublicServer, listener);
		}
		
		public void sendAppData(String tag, String data, boolean sendToPublicServer, final UploadCloudDataCallback listener) {
			// Requires init (app key) and setKp (account kp) to have run, then a bound SDK; each
			// missing step is reported through onSendError.
			if( StringUtils.isOneParamEmpty("in CmnsBridgeService sendAppData",mTaeKey,mKp)){
				listener.onSendError("not init or not login");
				return;
			}
			if (mCmnsClientSdk == null) {
				listener.onSendError("not Bound");
				return;
			}
			CKLOG.Debug(TAG,"in sendAppData!");
			try{
			// The public-server flag selects the fixed public-cloud app key; otherwise an empty
			// key is passed. Remote results map onto the listener: sendSuccess goes to
			// onSendSuccess and sendError to onSendError, while sendOver is ignored.
			mCmnsClientSdk.sendAppData((sendToPublicServer) ? defaultAppKey:"", tag, data , new MessageResult() {
				@Override
				public IBinder asBinder() {
					return null;
				}

				@Override
				public void sendOver() throws RemoteException {
				}

				@Override
				public void sendSuccess( int code) throws RemoteException {
					listener.onSendSuccess(code);
				}

				@Override
				public void sendError(String error) throws RemoteException {
					listener.onSendError(error);
				}
			});
			} catch (Exception e){
				CKLOG.Error(TAG,"exception in sendAppData: "+e.toString());
				listener.onSendError("exception in sendAppData: " + e.toString());
			}
		}
	};

	/**
	 * Standard service
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Standard service: releases the retry timer, the receivers and the CMNS binding.
	 */
	@Override
	public void onDestroy() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		if (mCtx != null) {
			LocalBroadcastManager.getInstance(mCtx).unregisterReceiver(cmnsSdkReceiver);
			unregisterReceiver(cmnsSdkReceiver);
			mCtx = null;
		}
		// actionP2P is set by init, which binds the CMNS service.
		if (actionP2P != null) {
			unbindService(mServiceConnection);
		}
		super.onDestroy();
	}
	
	/**
	 * Standard service
	 */
	@Override
	public IBinder onBind(Intent intent) {
		CKLOG.Info(TAG, "onBind() ... ");
		return mBinder;
	}

	/**
	 * Standard service
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it has been killed.
		return Service.START_STICKY;
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The SDK handle and the send-task manager are created together here and dropped
			// together on disconnect.
			CmnsBridgeService.this.mCmnsClientSdk = CmnsAndroidClientSDK.Stub.asInterface(service);
			CmnsBridgeService.this.mSendTaskMgr = new SendP2PTaskMgr(CmnsBridgeService.this.mCmnsClientSdk);
			CKLOG.Debug(TAG,"onServiceConnected");
			
			try {
				// Registers every action the bridge handles before requesting the connection, so
				// the status broadcast answering initConnectionBySign has a receiver.
				IntentFilter myIntentFilter = new IntentFilter();
				myIntentFilter.addAction(actionFota);
				myIntentFilter.addAction(actionCloudcard);
				myIntentFilter.addAction(CmnsBridgeService.cmnsConnectStatus);
				myIntentFilter.addAction(actionP2P);
				myIntentFilter.addAction(actionIdcServer);// idc server
				myIntentFilter.addAction(actionIdcServerSandbox);
				mCtx = getApplicationContext();
				if(mCtx==null) {
					CKLOG.Error(TAG,"mCtx==null !!!");
					return;
				}
				CKLOG.Info(TAG, "registering Receiver ...");
				LocalBroadcastManager.getInstance(mCtx).registerReceiver(cmnsSdkReceiver, myIntentFilter);
                // Also registered system-wide, where only senders holding the named permission can
                // deliver.
                registerReceiver(cmnsSdkReceiver, myIntentFilter, "com.yunos.baseservice.cmns_clientsdk.RECEIVE", null);
				
                mCmnsClientSdk.initConnectionBySign(mYunosKey, mAppSecret);
			} catch (Exception e) {
				e.printStackTrace();
			} catch (NoClassDefFoundError err) {
			    err.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mCmnsClientSdk = null;
			mSendTaskMgr = null;
			// The receivers are registered again when the service reconnects.
			if (mCtx != null) {
				LocalBroadcastManager.getInstance(mCtx).unregisterReceiver(cmnsSdkReceiver);
				unregisterReceiver(cmnsSdkReceiver);
				mCtx = null;
			}
			CKLOG.Debug(TAG,"onServiceDisconnected");
		}
	};

	/**
	 * 监听到CMNS发来的广播, 并在此处理
	 */
	private BroadcastReceiver cmnsSdkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			CKLOG.Debug(TAG,"receiveIntent,action="+intent.getAction());
			if (cmnsConnectStatus.equals(intent.getAction())) {
				// A missing status extra reads as -1 and is only logged.
				int status = intent.getExtras().getInt("status", -1);
				CKLOG.Info(TAG, cmnsConnectStatus + ": " + status);
				if (-1 == status) {
					CKLOG.Error(TAG,"invalid value: -1 == status");
				} else if (status == CONN_STATUS_CHANGE_CONNECTED){
					CKLOG.Debug(TAG,"CONN_STATUS_CHANGE_CONNECTED");
					//pass DeviceToken
					mBinder.getAppDeviceToken();
					if(mListener!=null)
						mListener.onSuccess();
				} else {
					if( CONN_STATUS_NETWORK_ERROR == status){
						//try initConnection again after 2 seconds
						if (mTimer != null) {
							mTimer.cancel();
						}
						mTimer = new Timer();
								mTimer.schedule(new TimerTask(){
						@Override
						public void run() {
						try{
							// The task cancels its own timer so the timer thread ends after this
							// one attempt; a further network-error status schedules the next try.
							mTimer.cancel();
							mCmnsClientSdk.initConnectionBySign(mYunosKey, mAppSecret);
						}
						// mCmnsClientSdk is null once the service has disconnected.
						catch (Exception e){
							e.printStackTrace();
						}
						}
					}, 2000);
					}
					// Every status other than 0 and -1, network error included, reports onFail,
					// even while a retry is pending.
					CKLOG.Error(TAG, "!!! not CONN_STATUS_CHANGE_CONNECTED: status = " + status);
					if(mListener!=null)
						mListener.onFail();
				}
			} else {
				CKLOG.Debug(TAG,"in onReceive: ActionName="+intent.getAction());
				// Any other action is treated as a CMNS message.
				onMessageFromCmnsClient(intent);
			}
		}
	};
	
	public void onMessageFromCmnsClient(Intent intent) {
		String action = intent.getAction();
		CKLOG.Verbose(TAG,"in onMessageFromCmnsClient intent.getAction=" + intent.getAction());
		// FOTA and cloudcard messages are re-sent under the fixed public actions and limited to
		// this package; the original extras travel in the same intent object.
		if (action.equals(actionFota)) {
			// fota broadcast
			intent.setAction(CmnsBridgeService.cmnsFota);
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		} else if (action.equals(actionCloudcard) ) {
			// cloudcard broadcast
			intent.setAction(CmnsBridgeService.cmnsCloudCard);
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		} else if (action.equals(actionP2P)) {
			// p2p broadcast
			try {
				
				// The payload is JSON whose "dat" field is itself a JSON string. For example,
				// {"dat":"{\"seq\":7,\"code\":0}"} has a code, so OnReceiveData gets 7 and the
				// full payload. A dat without a code is broadcast on cmnsDataDispatch under the
				// p2pPayload key. optInt gives 0 when seq is missing.
				String payload = intent.getStringExtra(CmnsBridgeService.cmnsDataKey);
				JSONObject json = new JSONObject(payload);
				String dat = json.getString("dat");
				//a reply carrying "code" goes to the pending send task, other data is dispatched by broadcast
				JSONObject json_dat = new JSONObject(dat);
				if ( json_dat.has("code") ){
					mSendTaskMgr.OnReceiveData(json_dat.optInt("seq"), payload);
				}
				else{
					Intent serviceIntent = new Intent( CmnsBridgeService.cmnsDataDispatch);
					serviceIntent.putExtra(CmnsBridgeService.cmnsP2pPayloadKey, payload);
					serviceIntent.setPackage(getPackageName());
					sendBroadcast(serviceIntent);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (action.equals(actionIdcServer) || action.equals(actionIdcServerSandbox)) {
			this.handleIdcMessage(intent);
		}
	}
	
	/**
	 * Repackages the notice extras as JSON and broadcasts them on cmnsDataDispatch under the
	 * p2pServer key; missing int extras default to 0.
	 */
	private void handleIdcMessage(Intent intent) { // idc notice
		try {
			CKLOG.Debug(TAG, "in handleIdcMessage...");
			JSONObject json_msg = new JSONObject();
			json_msg.put("cuuid", intent.getStringExtra("cuuid"));
			json_msg.put("content", intent.getStringExtra("content"));
			json_msg.put("noticeId", intent.getIntExtra("noticeId", 0));
			json_msg.put("occurTime", intent.getIntExtra("occurTime", 0));
			
			Intent serviceIntent = new Intent( CmnsBridgeService.cmnsDataDispatch);
			serviceIntent.putExtra(CmnsBridgeService.cmnsIdcServerPayloadKey, json_msg.toString());
			serviceIntent.setPackage(getPackageName());
			sendBroadcast(serviceIntent);
		
			// These fields are added after the broadcast, so only the upstream state-change
			// message carries them; that message always goes to the public server and its outcome
			// is ignored.
			json_msg.put("from", 0);
			json_msg.put("deviceToken", this.mBinder.getAppDeviceToken());
			this.mBinder.sendAppData("idc.service.notice.stateChange",  json_msg.toString(), true, new UploadCloudDataCallback() {
				@Override
				public void onSendError(String error) {
				}
				@Override
				public void onSendSuccess(int code) {
				}
			});
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores the keys, derives the action names from the package name and binds the CMNS service;
	 * the receiver and the connection request follow in onServiceConnected. With package x.y the
	 * actions are x.y_FOTA_UPDATE, x.y-cloudcard, x.y for P2P, x.y_idcserver and
	 * x.y_idcserver_sandbox.
	 */
	public void init(String yunoskey, String appSecret, String taekey) {
		this.mYunosKey = yunoskey;
		this.mAppSecret = appSecret;
		this.mTaeKey = taekey;
		
		actionFota = getPackageName() + "_FOTA_UPDATE";
		actionCloudcard = getPackageName() + "-cloudcard";
		actionP2P = getPackageName();
		actionIdcServer = getPackageName() + "_idcserver";
		actionIdcServerSandbox = actionIdcServer + "_sandbox";
		
		CKLOG.Debug(TAG,"bindService. " +getPackageName());

		Intent intent = new Intent();
		ComponentName cn = new ComponentName(getPackageName(),
				"com.yunos.baseservice.cmns_client.client.CmnsService");
		intent.setComponent(cn);
		bindService(intent, mServiceConnection, Service.BIND_AUTO_CREATE);
	}
}
