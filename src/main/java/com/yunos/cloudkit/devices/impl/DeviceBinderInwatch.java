/*
 * Binds and unbinds a watch-type device through the cloud, using a QR payload parsed in the
 * constructor. Binding looks up device state with a key built from the payload's mid and id. It
 * adds the admin kp and the raw QR string to the returned detail JSON, stores cuuid, info, token
 * and package name in shared preferences, then asks the cloud data center to bind with "login". A
 * failed lookup or bind re-runs the lookup through RepeatListener. Unbinding first pushes an
 * unbind notice to the device; only on code 0 does it bind with "logout" and drop the device
 * locally.
 */
package com.yunos.cloudkit.devices.impl;

import android.os.SystemClock;

import com.yunos.cloudkit.account.AccountManagerImpl;
import com.yunos.cloudkit.api.callback.BindingListener;
import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.OnResultCallback;
import com.yunos.cloudkit.cloud.api.CloudManager;
import com.yunos.cloudkit.cloud.api.DeviceState;
import com.yunos.cloudkit.cloud.impl.CloudDataCenter;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.api.DeviceManager;
import com.yunos.cloudkit.devices.api.QrcodeInterpreter;
import com.yunos.cloudkit.devices.device.DeviceInfo;
import com.yunos.cloudkit.init.CloudKitProfile;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.tools.CommonUtils;
import com.yunos.cloudkit.tools.UTMini;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceBinderInwatch extends DeviceBinderImplBase {

	private final static String TAG = DeviceBinderInwatch.class
			.getSimpleName();
	/**
	 * getDeviceInfo reads mid and id from this on every attempt.
	 */
	QrcodeInterpreter.QrCodeJsonInfo mBindInfo = null;
	/**
	 * Kept raw so it can be stored under "qrcode" in the device's detail JSON.
	 */
	String mBindString;

	public DeviceBinderInwatch(DeviceImpl device, String bindString) {

		super(device);
		mBindInfo = QrcodeInterpreter.getQrJsonCode(bindString);
		mBindString = bindString;
	}

	@Override
	protected void doBind(DeviceConnection conn, BindingListener listener) {
		CKLOG.Debug(TAG, "starting bindDeviceByCuuid process...");
		// The RepeatListener later becomes the listener of the cloud bind, so a failed lookup and
		// a failed bind both use up the same retry budget.
		getDeviceInfo(new RepeatListener(conn, MAX_RETRY_TIMES,
				mDevice.getCuuid(), listener));
	}

	@Override
	protected void doUnBind(final DeviceConnection conn, DeviceInfo info,
			final BindingListener listener) {

		CKLOG.Debug(TAG, "doUnBind!");
		// send ut
		UTMini.sendUTData(UTMini.JSON_UNBIND);
		// Wraps the unbind command as {"cmd":"SUNBIND","data":{...}}.
		JSONObject obj = new JSONObject();
		try {
			JSONObject object = new JSONObject()
					.put("cmd", "set")
					.put("action", "unbind")
					.put("ver", "1.1")
					.put("phoneid", CloudKitProfile.instance().getDeviceId())
					.put("userid", AccountManagerImpl.instance().getUserId());

			obj.put("cmd", "SUNBIND").put("data", object);
		} catch (JSONException e) {
			e.printStackTrace();
			// Reports -10 and stops before any notice is sent.
			listener.onFail(-10);
			return;
		}
		CloudManager.instance().pushNotice(mDevice.getCuuid(),
				SharedPreferencesUtil.getPackageName(mDevice.getCuuid()),
				"unbinddevice", 1003016, obj, new OnResultCallback() {
					@Override
					public void onResult(int code) {
						if (code == 0) {
							// The cloud "logout" bind is started before the local preferences and
							// manager entries are removed.
							bindDeviceToCloud(conn,
									mDevice.getDeviceInfo(), listener, "logout");
							CKLOG.Debug(TAG, "unBindRemoteDevice success");
							SharedPreferencesUtil.removeDevice(mDevice
									.getCuuid());
							DeviceManager.instance().removeDevice(mDevice);
						} else {
							CKLOG.Debug(TAG, "unBindRemoteDevice fail");
							listener.onFail(code);
							UTMini.sendUTData(UTMini.JSON_UNBIND_FAILED,
									code, "doUnBind");
						}

					}
				});
	}

	private void getDeviceInfo(final RepeatListener listener) {
		String key = String.valueOf(mBindInfo.mid) + "_" + mBindInfo.id;
		DeviceState.getDeviceStateForKey(key, new CallCloudCallback() {
			@Override
			public void onSuccess(String data) {
				CKLOG.Debug(TAG, data);
				DeviceInfo deviceInfo = CommonUtils.parseDeviceInfo(data);
				JSONObject detailobj = null;
				// If the detail is not valid JSON, an empty object is used so that adminkp and
				// qrcode are still added.
				try {
					detailobj = new JSONObject(deviceInfo.getDetail());
				} catch (JSONException e) {
					detailobj = new JSONObject();
				}

				try {
					detailobj.put("adminkp", CloudKitProfile.getKp());
					detailobj.put("qrcode", mBindString);
					deviceInfo.setDetail(detailobj.toString());
				} catch (JSONException e) {
				}
				// The cloud's cuuid replaces the device's own. Token and package name are keyed by
				// this cuuid, and doUnBind later reads the package name with it.
				mDevice.setCuuid(deviceInfo.getCuuid());
				SharedPreferencesUtil.setCuuid(mDevice.getAddress(),
						deviceInfo.getCuuid());
				SharedPreferencesUtil.setDeviceInfo(mDevice.getAddress(),
						deviceInfo.toString());
				SharedPreferencesUtil.setDeviceToken(deviceInfo.getCuuid(),
						deviceInfo.getDeviceToken());
				SharedPreferencesUtil.setPackageName(deviceInfo.getCuuid(),
						deviceInfo.getPackageName());

				CloudDataCenter.instance().bindDeviceToCloud(listener.getConn(), deviceInfo, listener, "login");
			}

			@Override
			public void onFail(int reponseCode) {
				listener.onFail(reponseCode);
			}
		});
	}
	
	@Override
	public boolean deviceBindedByOther() {
		DeviceConnection conn = mDevice.getDefaultDeviceConnection();
		// The cast throws ClassCastException unless the default connection is a
		// CarrierDeviceConnection.
		CarrierDeviceConnection carrierConn = (CarrierDeviceConnection)conn;
		return carrierConn.deviceBindedByOther();
	}

	private static final int MAX_RETRY_TIMES = 20;

	/**
	 * Each failure builds a fresh RepeatListener with the decremented count and keeps the same
	 * caller listener and connection.
	 */
	class RepeatListener implements BindingListener {
		private int retryTimes;
		private String mCuuid;
		private BindingListener mListener;
		private long timeInterval = 500L;
		private DeviceConnection conn;

		public RepeatListener(DeviceConnection conn, int retryTimes,
				String cuuid, BindingListener listener) {
			this.retryTimes = retryTimes;
			mCuuid = cuuid;
			mListener = listener;
			this.conn = conn;
		}
		
		public DeviceConnection getConn() {
			return conn;
		}

		@Override
		public void onSuccess(int responseCode) {
			mListener.onSuccess(responseCode);
		}

		@Override
		public void onFail(int responseCode) {
			// Worked example: the count starts at 20. The first failure leaves 19 and logs attempt
			// 20 - 19 = 1. The twentieth failure leaves 0 and still retries. The twenty-first
			// failure gives -1 and reports -18, so at most 21 lookups run. The sleep blocks the
			// callback's thread for 500 ms each time.
			retryTimes--;
			if (retryTimes >= 0) {
				SystemClock.sleep(timeInterval);
				CKLOG.Error(TAG, "this is get deviceinfo for inwatch for the "
						+ (MAX_RETRY_TIMES - 1 - retryTimes + 1)
						+ " time...eachtime failed will restart after 500ms...");
				getDeviceInfo(new RepeatListener(conn, retryTimes, mCuuid,
						mListener));
			} else {
				mListener.onFail(-18);
			}
		}
	}
}
