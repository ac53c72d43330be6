/*
 * Polls a connected device for tracking logs and forwards them to UT analytics. A caller starts
 * the cycle with timerOperation, whose single Timer posts the order code to a Handler that calls
 * getDeviceLog. A reply with a log uploads it, sends an ack and rearms a five-second refetch; an
 * empty log or a failed request rearms a one-hour retry. The singleton shares order, conn and the
 * timer across all calls, so each new schedule replaces the pending one.
 */
package com.yunos.cloudkit.utils;

import android.os.Handler;
import android.os.Message;

import com.ut.mini.UTAnalytics;
import com.ut.mini.UTHitBuilders;
import com.ut.mini.UTTracker;
import com.yunos.cloudkit.api.callback.SendDataCallback;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.impl.BleDeviceCommand;
import com.yunos.cloudkit.init.CloudKitProfile;
import com.yunos.cloudkit.tools.CKLOG;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceLog {

	private final String TAG = "DeviceLog";

	/**
	 * Order codes for timerOperation; the first three pick a delay, and any other value, such as
	 * CANCEL_TIMER, only drops the pending fetch.
	 */
	public static final int CONNECTED_LOG = 0;
	public static final int EMPTY_LOG = 1;
	public static final int REGET_LOG = 2;
	public static final int CANCEL_TIMER = 3;

	private int order;

	private Timer timer;
	private TimerTask task;

	private final String UTT_TAG = "wear_event_track_label";
	private DeviceConnection conn;

	private static DeviceLog instance=null;

	public static synchronized DeviceLog getInstance() {
		if (instance == null) {
			instance = new DeviceLog();
		}
		return instance;
	}

	private DeviceLog() {
		timer = new Timer();
		createTask();
	}

	/**
	 * Builds a task that posts the current order to the handler, then cancels the old Timer,
	 * discarding its pending task, and makes a new one, so at most one fetch waits at a time.
	 */
	private void createTask() {
		task = new TimerTask() {

			@Override
			public void run() {
				Message msg = new Message();
				msg.what = order;
				handler.sendMessage(msg);
			}

		};
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
	}

	public void timerOperation(int order, DeviceConnection conn) {
		this.conn = conn;
		createTask();
		CKLOG.Debug(TAG, "Get watch log: " + order);
		int time = 0;
		this.order = order;
		// Delays: 30 s after connecting, one hour after an empty log or failure, 5 s after an ack.
		switch (this.order) {
			case CONNECTED_LOG:
				time = 30000;
				timer.schedule(task, time);
				break;
			case EMPTY_LOG:
				time = 3600000;
				timer.schedule(task, time);
				break;
			case REGET_LOG:
				time = 5000;
				timer.schedule(task, time);
				break;
		}
	}

	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that first
	 * calls getInstance, moving the fetch off the Timer thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case CONNECTED_LOG:
					getDeviceLog(conn);
					break;
				case EMPTY_LOG:
					getDeviceLog(conn);
					break;
				case REGET_LOG:
					getDeviceLog(conn);
					break;
			}
		}
	};

	/**
	 * Sends {cmd: get, type: track, msg} on category 8 only when isCategoryValid accepts the
	 * callback; a JSON error fails the callback with -5.
	 */
	private void innergetDeviceLog(SendDataCallback callback, String msg, DeviceConnection conn) {
		if (BleDeviceCommand.isCategoryValid(callback, 8)) {
			JSONObject json_content = new JSONObject();
			try {
				json_content.put("cmd", "get");
				json_content.put("type", "track");
				json_content.put("msg", msg);
				conn.sendData(json_content, callback.getCatigory(), callback);
			} catch (JSONException e) {
				e.printStackTrace();
				callback.failAndRemove(-5);
			}
		}
	};

	public void getDeviceLog(final DeviceConnection conn) {
		innergetDeviceLog(new SendDataCallback(8) {

			public void onSuccess(String data) {
				try {
					JSONObject jObj = new JSONObject(data);
					// Replies whose interface is not get_track, and unparsable replies or ones
					// without a content object, schedule no further fetch, so polling ends there.
					if (jObj.getJSONObject("content").optString("interface").equals("get_track")) {
						String log = jObj.optJSONObject("content").optString("log");
						CKLOG.Debug(TAG, "log: " + log);

						if (!StringUtils.isEmpty(log)) {
							uploadDeviceLog(log, conn);
						} else {
							timerOperation(EMPTY_LOG, conn);
						}
					}
				} catch (JSONException e) {
					return;
				}
			};

			public void onFail(int errorCode) {
				CKLOG.Debug(TAG, "" + errorCode);
				timerOperation(EMPTY_LOG, conn);
			};

		}, "", conn);
	}

	private void uploadDeviceLog(String log, DeviceConnection conn) {

        UTTracker tracker = UTAnalytics.getInstance().getTracker("YOUR_UT_TRACKER_ID");
		UTHitBuilders.UTCustomHitBuilder hitBuilder = new UTHitBuilders.UTCustomHitBuilder(UTT_TAG);
		hitBuilder.setDurationOnEvent(10);
		hitBuilder.setProperty("kp", CloudKitProfile.getKp());
		hitBuilder.setProperty("LOGS", log);
		tracker.send(hitBuilder.build());
		answerDevice(conn);
	}

	private void answerDevice(DeviceConnection conn) {
		CKLOG.Debug(TAG, "Send get log ack.");
		innergetDeviceLog(new SendDataCallback(8) {

            @Override
            public void onSuccess(String data) {
            }

            @Override
            public void onFail(int stateCode) {
            }

		}, "ack", conn);
		// Rearming after each ack keeps fetching every 5 s while the device still returns logs.
		timerOperation(REGET_LOG, conn);
	}

}
