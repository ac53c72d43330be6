/*
 * Provides a lazily created singleton that fetches weather for an address through WeatherService
 * and forwards a JSON payload to a device connection. getWeatherInfo blocks its caller. When it is
 * called on the main thread, it moves the HTTP request to a one-thread pool and waits at most 10
 * seconds.
 */
package com.yunos.cloudkit.weather.api;

import android.os.Looper;
import android.text.TextUtils;

import com.yunos.cloudkit.api.callback.SendDataCallback;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.impl.BleDeviceCommand;
import com.yunos.cloudkit.init.YunOSCloudKit;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.weather.WeatherService;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

/**
 * Return weather info and send the info to device
 * 
 */
public class WeatherManager {

	protected static final String TAG = WeatherManager.class.getSimpleName();
	private static WeatherManager sInstance = null;

	public static synchronized WeatherManager instance() {
		// A missing init is only logged; the instance is still created and returned.
		if (!YunOSCloudKit.hasInit("WeatherManager's instance")) {
			CKLOG.Debug(TAG,
					"YunOSCloudKit has not call the asyncInit method!");
		}

		if (sInstance == null) {
			sInstance = new WeatherManager();
		}
		return sInstance;
	}

	private WeatherManager() {
	}

	/**
	 * get weather info by area; on the main thread the request runs on a
	 * worker thread with a 10 second timeout
	 */
	public JSONObject getWeatherInfo(final String province,
			final String city, final String district) {
		JSONObject wInfo = null;
		// An empty city returns null without making any request.
		if (TextUtils.isEmpty(city)) {
			CKLOG.Debug(TAG, "set weather city must not be null...");
		} else {
			String url = WeatherService
					.getSpecificAreaUrl(province, city, district);
			CKLOG.Debug(TAG, "weather url:" + url);

			Looper myLooper = Looper.myLooper();
			if (myLooper == null) {
				Looper.prepare();
			}
			final HttpGet httpRequest = new HttpGet(url);
			if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
				// 非UI线程
				wInfo = WeatherService.getWeatherInfoByHttp(city, httpRequest);
			} else {
				Callable<JSONObject> task = new Callable<JSONObject>() {
					@Override
					public JSONObject call() throws Exception {
						return WeatherService
								.getWeatherInfoByHttp(city, httpRequest);
					}
				};
				// A new pool is created on each call and is shut down on both the success and the
				// failure path. Shutdown does not stop a request that is still running after a
				// timeout.
				ExecutorService pool = Executors.newFixedThreadPool(1);
				Future<JSONObject> future = pool.submit(task);
				try {
					// A timeout, an interruption or an exception thrown by the task all fall
					// through to return null.
					wInfo = future.get(10, TimeUnit.SECONDS);
					CKLOG.Debug(TAG, "weather info: " + wInfo);
					pool.shutdown();
					return wInfo;
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				} catch (TimeoutException e) {
					e.printStackTrace();
				}
				pool.shutdown();
				wInfo = null;
			}
		}
		return wInfo;
	}

	/**
	 * send the weather info by the device connection
	 */
	public void sendWeatherInfo(final SendDataCallback callback,
			final JSONObject data, final DeviceConnection conn) {
		// Nothing is sent, and the callback is not called here, unless
		// BleDeviceCommand.isCategoryValid accepts the callback for category 9.
		if (BleDeviceCommand.isCategoryValid(callback, 9)) {
			boolean isValid = !(data == null || TextUtils.isEmpty(data
					.toString()));
			// A null payload is reported through callback.onFail(-10) instead of being sent.
			if (isValid) {
				conn.sendData(data, callback.getCatigory(), callback);
			} else {
				callback.onFail(-10);
			}
		}
	}

}
