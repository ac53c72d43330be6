/*
 * Tracks peer-to-peer messages sent through the CMNS client SDK by sequence number and settles
 * each caller's callback through one of three paths. sendMessageToDevice stores the listener under
 * a new seq, wraps the payload in an envelope carrying that seq, arms a timeout on the handler and
 * passes the text to the SDK. A send error from the inner listener, a reply given to
 * OnReceiveData, or the timeout each look the seq up in the shared map. Whichever comes first
 * removes the entry and calls the callback, so later ones find nothing.
 */
package com.yunos.cloudkit.cmns;

import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.yunos.baseservice.cmns_client.sdk.CmnsAndroidClientSDK;
import com.yunos.baseservice.cmns_client.sdk.MessageResult;
import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.tools.StringUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class SendP2PTaskMgr {
	
	private static final String TAG="SendP2PTaskMgr";
	/**
	 * Incremented before use, so the first message gets seq 1.
	 */
	private int mSendSeq=0;
	private CmnsAndroidClientSDK mCmnsClientSdk=null;
	private Handler mHandler=new Handler();
	private HashMap<Integer,CallCloudCallback> mTasks=new HashMap<Integer,CallCloudCallback>();
	
	
	public SendP2PTaskMgr(CmnsAndroidClientSDK sdk){
		mCmnsClientSdk=sdk;
	}
	
	public void sendMessageToDevice(final String appDevicetoken, final String fromPackageName, final JSONObject jsondata,
			final int category, final String destPackageName, final String deviceToken, int timeout,
			final CallCloudCallback listener) {
		// An empty identifier or a null payload fails with -10 before a seq is taken; the listener
		// itself must not be null.
		if(StringUtils.isOneParamEmpty("in SendP2PTaskMgr sendMessageToDevice",
				deviceToken, appDevicetoken, fromPackageName, destPackageName) || jsondata==null) {	
			listener.onFail(-10);
			return;
		}
		if(mCmnsClientSdk==null){
			listener.onFail(-11);
			return;
		}
		final int seq=++mSendSeq;
		mTasks.put(seq, listener);
		
		final JSONObject json_msg = new JSONObject();
		try {
			json_msg.put("from", appDevicetoken);
			json_msg.put("fromPackageName", fromPackageName);
			json_msg.put("seq", seq);
			json_msg.put("category", category);
			json_msg.put("content", jsondata);
			
			// postDelayed counts the timeout in milliseconds; if it fires before any reply or
			// error, the callback gets -1.
			mHandler.postDelayed(new SendTaskRunnable(seq), timeout);
			mCmnsClientSdk.sendP2PData(destPackageName, "", deviceToken, json_msg.toString(), new CMNS_SEND_LISTENER(seq));
		}
		catch(Exception e) {
			CKLOG.Error(TAG, "exception in sendMessage: " + e.toString());					
		}
	}
	
	private class CMNS_SEND_LISTENER extends MessageResult {
		private int mSeq;
		public CMNS_SEND_LISTENER(int seq){
			mSeq=seq;
		}
		
		@Override
		public IBinder asBinder(){
			return null;
		}
		@Override
		public void sendSuccess(int respSeq) throws RemoteException {
			CKLOG.Debug(TAG, "sendSuccess");
		}
		
		@Override
		public void sendError(String errMsg) throws RemoteException {
			CKLOG.Error(errMsg);
			onSendError(mSeq);
		}

		@Override
		public void sendOver() throws RemoteException {
			CKLOG.Debug(TAG, "sendOver");
		}
	}
	
	/**
	 * Reports -11, the same code used when no SDK was supplied.
	 */
	public void onSendError(int seq){
		if(mTasks.containsKey(seq)){
			CallCloudCallback callback=mTasks.get(seq);
			mTasks.remove(seq);
			callback.onFail(-11);
		}		
	}
	
	/**
	 * The seq must be the one sent in the envelope; data for an unknown or already settled seq is
	 * dropped.
	 */
	public void OnReceiveData(int seq,String data){
		if(mTasks.containsKey(seq)){
			CallCloudCallback callback=mTasks.get(seq);
			mTasks.remove(seq);
			callback.onSuccess(data);
		}
	}
	
	private class SendTaskRunnable implements Runnable{
		private int mSeq;
		public SendTaskRunnable(int seq){
			mSeq=seq;
		}
		
		@Override
		public void run() {
			if(mTasks.containsKey(mSeq)){
				CallCloudCallback callback=mTasks.get(mSeq);
				mTasks.remove(mSeq);
				callback.onFail(-1);		
			}
		}
	}

}
