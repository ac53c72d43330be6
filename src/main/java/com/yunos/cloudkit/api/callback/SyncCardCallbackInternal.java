/*
 * Handles the response code from a card sync to a Bluetooth device. Most codes are only logged. On
 * a partial result (5001) it asks CardManager to sync two fixed slot numbers and passes itself as
 * the callback, so each further partial result triggers another such request.
 */
package com.yunos.cloudkit.api.callback;

import com.yunos.cloudkit.devices.device.bluetoothdevice.BluetoothDev;
import com.yunos.cloudkit.lifecard.api.CardManager;
import com.yunos.cloudkit.tools.CKLOG;

import java.util.ArrayList;

public class SyncCardCallbackInternal implements OnResultCallback{

	private final static String TAG = SyncCardCallbackInternal.class.getSimpleName();
	
	private BluetoothDev mDevice;
	
	public SyncCardCallbackInternal(BluetoothDev dev){
		this.mDevice = dev;
	}
	
	@Override
	public void onResult(int responseCode) {
		// 0 ends the sync successfully, 5001 continues it, and the listed negative codes are
		// logged as errors.
		switch (responseCode) {
		case 0:
			CKLOG.Debug(TAG, "sync cards SUCCESS_FINALLY...");
			break;
			
		case 5001:
			CKLOG.Debug(TAG, "sync cards SUCCESS_PARTLY... continue....");
			// request the remaining cards, reporting back to this callback
			ArrayList<String> slotNos = new ArrayList<String>(2);
			slotNos.add("CWQB09HSM260NMO1LKXV");
			slotNos.add("CXA8B16D6GRJFQ3H2IEK");
			// Because this callback is reused, the chain stops only when a code other than 5001
			// comes back.
			CardManager.instance().syncCardToDevice(slotNos, this);
			
			break;
			
		case -3:
			CKLOG.Error(TAG, "sync cards FAIL_BT_CONNECTION");
			break;
		
		case -13:
			CKLOG.Error(TAG, "sync cards FAIL_BT_RESPONSE_ERROR");
			break;
			
		case -1:	
			CKLOG.Error(TAG, "sync cards FAIL_TIME_OUT");
			break;
			
		case -8:
			CKLOG.Error(TAG, "sync cards FAIL_EMPTY_CALENDAR");
			break;
			
		case -7:
			CKLOG.Error(TAG, "sync cards FAIL_HTTP_REQ");
			break;
			
		case -5:
			CKLOG.Error(TAG, "sync cards FAIL_JSON");
			break;
		
		case -6:
			CKLOG.Error(TAG, "sync cards FAIL_CATEGORY");
			break;
			
		case -12:
			CKLOG.Error(TAG, "sync cards FAIL_REMOTE_EXCEPTION");
			break;
			
		case -11:
			CKLOG.Error(TAG, "sync cards FAIL_CMNS");
			break;
			
		case -2:
			CKLOG.Error(TAG, "sync cards FAIL_SENDING_BT_REQ");
			break;
			
		case -10:
			CKLOG.Error(TAG, "sync cards FAIL_PARAM");
			break;
		
		// Unlisted codes, including positive ones other than 5001, are dropped without a log line.
		default:
			break;
		}
	}

}
