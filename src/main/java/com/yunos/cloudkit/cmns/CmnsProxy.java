/*
 * Process-wide singleton that starts and binds CmnsBridgeService and forwards calls to its binder.
 * Keys, listener and kp given before the bind completes are held on the connection object and
 * replayed in onServiceConnected. While unbound, queries return empty or false, uploads do
 * nothing, and sendMessageToDevice fails with -10000.
 */
package com.yunos.cloudkit.cmns;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.RemoteInitCallback;
import com.yunos.cloudkit.api.callback.UploadCloudDataCallback;
import com.yunos.cloudkit.tools.CKLOG;

import org.json.JSONObject;

public class CmnsProxy {
	private static final String TAG = "CmnsProxy";
	private static CmnsProxy sInstance = null;
	private ICmnsServiceBinder mCmnsService = null;
	private CmnsServiceConnection mServiceConnection = new CmnsServiceConnection();
	
	private CmnsProxy( ) {
	}

	/**
	 * Synchronized so that concurrent first calls create a single instance.
	 */
	public synchronized static CmnsProxy instance() {
		if (sInstance == null) {
			sInstance = new CmnsProxy();
		}
		return sInstance;
	}

	public void init(String yunoskey, String appSecret, String taekey, Context ctx) {
		CKLOG.Debug(TAG,"bindService. " + ctx.getPackageName() );
		mServiceConnection.mYunosKey = yunoskey;
		mServiceConnection.mAppSecret = appSecret;
		mServiceConnection.mTaeKey = taekey;
		Intent intent = new Intent(ctx, CmnsBridgeService.class);
		intent.setAction("com.yunos.cloudkit.cmns.CmnsBridgeService");
		// Starting the service before binding keeps it running after the last unbind.
		ctx.startService(intent);
		ctx.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * The kp is kept for replay on connect and is pushed at once if the service is already bound.
	 */
	public void setAccountInfo(String kp) {
		mServiceConnection.mKp = kp;
		if (mCmnsService !=null) mCmnsService.setKp(kp);
	}

	public void setInitListener(RemoteInitCallback listener) {
		mServiceConnection.mListener = listener;
		if(mCmnsService !=null)
			mCmnsService.setInitListener(listener);
	}
	
	public String getDeviceId( ){
		return (mCmnsService != null) ? mCmnsService.getDeviceId() : "";
	}
	
	public String getAppDeviceToken(){
		return (mCmnsService != null) ? mCmnsService.getAppDeviceToken() : "";
	}
	
	public boolean isCmnsConnected(){
		return (mCmnsService != null) ? mCmnsService.isCmnsConnected(): false;
	}
	
	public void sendMessageToDevice(JSONObject jsondata, int category,
			String destPackageName, String deviceToken, int timeout,
			CallCloudCallback listener) {
		if (mCmnsService != null){
			mCmnsService.sendMessageToDevice( jsondata,  category, destPackageName, deviceToken, timeout, listener);	
		}
		else{
			// -10000 marks a missing bridge binding, distinct from the bridge's -11 for a missing
			// CMNS connection.
			listener.onFail(-10000);
		}
	}
	
	public void uploadDataToServer(String data, String type, String cuuid, 
			boolean sendToPublicServer, long occurtime, UploadCloudDataCallback listener) {
		if (mCmnsService != null){
			mCmnsService.uploadDataToServer(data, type, cuuid, sendToPublicServer, occurtime, listener);	
		}
	}
	
	public class CmnsServiceConnection implements ServiceConnection {
		public String mYunosKey = null;
		public String mTaeKey = null;
		public String mAppSecret = null;
		private String mKp = null;
		public RemoteInitCallback mListener = null;
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			CKLOG.Debug(TAG,"onServiceConnected" );
			// The cast works only when the bridge runs in this process, so that the binder is the
			// service's local object. The listener is set before init so that connection results
			// reach it.
			mCmnsService = (ICmnsServiceBinder) service;
			mCmnsService.setInitListener(mListener);
			mCmnsService.init(mYunosKey, mAppSecret,mTaeKey);
			mCmnsService.setKp(mKp);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mCmnsService = null;
			CKLOG.Debug(TAG,"onServiceDisconnected");
		}
	};

}
