/*
 * Supplies the band-specific steps for the update screen. A version check first queries device
 * info over BLE and then asks the update service to check, showing the checking panel straight
 * away. Pushing a finished download asks the device for its Bluetooth MAC address and connects the
 * transfer manager. The base class then sends the file once connected.
 */
package com.yunos.cloudkit.fota;

import android.os.RemoteException;

import com.yunos.cloudkit.R;
import com.yunos.cloudkit.api.callback.SendDataCallback;
import com.yunos.cloudkit.devices.impl.BleDeviceCommand;
import com.yunos.cloudkit.tools.CKLOG;

import org.json.JSONException;
import org.json.JSONObject;

public class FotaUpdateObandActivity extends FotaUpdateActivity {

	private static String TAG = "FotaUpdateObandActivity";

	@Override
	protected void checkNewVersion() {
		// Success and failure of the device-info query both go on to the service check. The
		// checking panel below is shown without waiting for either.
		BleDeviceCommand.getDeviceInfoFromDevice(conn, new SendDataCallback(8) {
			private void checkUpdate() {
				try {
					int result = updateService.checkUpdate();
					CKLOG.Debug(TAG, "checkupdate: " + result);
				} catch (RemoteException e) {
					UI_downloadErrorPanelShow(R.string.aliws_lack_info_notice);
				}
			}

			@Override
			public void onSuccess(String data) {
				checkUpdate();
			}

			@Override
			public void onFail(int failCode) {
				checkUpdate();
			}
		});

		UI_updateCheckingPanelShow();
	}

	@Override
	protected void updateNewVersionToDevice() {
		BleDeviceCommand.getDeviceAddr(new SendDataCallback(8) {
			@Override
			public void onSuccess(String data) {
				try {
					// Expects a "content" object holding "mac_address"; if that key is missing,
					// optString passes "" to connect. A JSON error is only logged, so the panel
					// stays as it was.
					JSONObject obj = new JSONObject(data);
					JSONObject cont = obj.getJSONObject("content");
					String mac = cont.optString("mac_address");
					mBTFileTransferManager.connect(mac);
				} catch (JSONException e) {
					CKLOG.Error(TAG, "Get watch mac failed. " + e.getMessage());
				}
			}

			@Override
			public void onFail(int failCode) {
				UI_downloadErrorPanelShow(R.string.aliws_bt_notice);
			}
		}, conn);
	}

	@Override
	protected void cancelUpdateNewVersionToDevice() {

	}
}
