/*
 * Builds a weather query URL from an address, fetches it with the shared HTTP client, and reshapes
 * the JSON reply into a compact object. The caller wraps the URL from getSpecificAreaUrl in an
 * HttpGet and passes it to getWeatherInfoByHttp. On a 2xx reply, that method hands the parsed body
 * to getSuitableWeatherInfo, which reads the "forecast" object through the small getters and the
 * "future" array day by day. Failures along the way end in a null result rather than a thrown
 * exception.
 */
package com.yunos.cloudkit.weather;

import android.net.Uri;
import android.text.TextUtils;

import com.yunos.cloudkit.R;
import com.yunos.cloudkit.cloud.impl.CloudDataCenter;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.tools.StringUtils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 天气引擎服务
 * 
 */
public class WeatherService {

	/**
	 * The host comes from the system property cloudkit.weather.host when it is set, and the
	 * address parts are appended after "address=".
	 */
	private static final String WEATHER_INFO_URL = "http://" + System.getProperty("cloudkit.weather.host", "weather-api.example") + "/weather/v1/all_today_weather.json?address=";
	protected static final String TAG = WeatherService.class.getSimpleName();

	/**
	 * 返回当前地区的天气信息url
	 * 
	 * @param provinceName
	 * @param cityName
	 * @param district
	 * @return
	 */
	public static String getSpecificAreaUrl(final String provinceName,
			final String cityName, final String district) {
		String url = WEATHER_INFO_URL;
		// Parts are URI-encoded and joined with commas: province A, city B and district C give
		// address=A,B,C. With no city the result is A,,C, and a lone province leaves a trailing
		// comma.
		if (!TextUtils.isEmpty(provinceName)) {
			url += Uri.encode(provinceName);
			url += ",";
		}
		if (!TextUtils.isEmpty(cityName)) {
			url += Uri.encode(cityName);
		}
		if (!TextUtils.isEmpty(district)) {
			url += ",";
			url += Uri.encode(district);
		}
		// When all parts are empty this is only logged, and the bare base URL is still returned.
		if (TextUtils.isEmpty(provinceName) && TextUtils.isEmpty(cityName)
				&& TextUtils.isEmpty(district)) {
			CKLOG.Error(TAG, "three address all null!");
		}
		return url;
	}

	/**
	 * 从网络中获取最新的天气信息
	 * 
	 * @param city
	 * @param httpRequest
	 * @return
	 */
	public static JSONObject getWeatherInfoByHttp(final String city,
			final HttpGet httpRequest) {
		JSONObject wInfo = null;
		try {
			HttpResponse httpResp = CloudDataCenter.getHttpClient().execute(
					httpRequest);
			// Any 2xx status is accepted; other statuses skip parsing and return null, as does
			// every exception caught below.
			if (httpResp.getStatusLine().getStatusCode() / 100 == 2) {
				String strResult = EntityUtils.toString(httpResp.getEntity());
				CKLOG.Debug(TAG, "strResult=" + strResult);
				wInfo = getSuitableWeatherInfo(new JSONObject(strResult), city);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return wInfo;
	}

	private static String getCurTemp(JSONObject forcastObj)
			throws JSONException {
		// get throws when "temp" is absent, which makes getSuitableWeatherInfo return null.
		return String.valueOf(forcastObj.get("temp"));
	}

	private static String getPm2p5(JSONObject forcastObj) throws JSONException {
		String pm2p5 = forcastObj.optString("pm25");
		// A missing or empty value is shown as "--".
		if (TextUtils.isEmpty(pm2p5)) {
			pm2p5 = "--";
		}
		return pm2p5;
	}

	private static String getAqiValue(JSONObject forcastObj)
			throws JSONException {
		// Returns an empty string when the key is absent; the caller checks that it is numeric
		// before mapping it.
		return forcastObj.optString("air_quality_index");
	}

	private static final String SERIOUS_POLLUTION = StringUtils.getResourceString(R.string.serious_pollution); // 严重污染
	private static final String MIDDLE_POLLUTION = StringUtils.getResourceString(R.string.middle_pollution); // 中度污染
	private static final String LIGHT_POLLUTION = StringUtils.getResourceString(R.string.light_pollution); // 轻度污染
	private static final String LIGHTER_POLLUTION = StringUtils.getResourceString(R.string.a_little_pollution); // 轻微污染
	private static final String FINE = StringUtils.getResourceString(R.string.fine); // 良
	private static final String EXCELLENT = StringUtils.getResourceString(R.string.excellent); // 优

	/**
	 * Maps an index to a level using inclusive bands, so 120 falls in 101 to 150 and gives
	 * LIGHTER_POLLUTION; negative values match no band and return null.
	 */
	private static String getAqiInfo(final int aqi) {
		String aqiInfo = null;
		if (aqi >= 0 && aqi <= 50) {
			aqiInfo = EXCELLENT;
		}
		if (aqi >= 51 && aqi <= 100) {
			aqiInfo = FINE;
		}
		if (aqi >= 101 && aqi <= 150) {
			aqiInfo = LIGHTER_POLLUTION;
		}
		if (aqi >= 151 && aqi <= 200) {
			aqiInfo = LIGHT_POLLUTION;
		}
		if (aqi >= 201 && aqi <= 300) {
			aqiInfo = MIDDLE_POLLUTION;
		}
		if (aqi > 300) {
			aqiInfo = SERIOUS_POLLUTION;
		}
		return aqiInfo;
	}

	private final String MONTH = StringUtils.getResourceString(R.string.month);
	private final String DAY = StringUtils.getResourceString(R.string.day);
	
	/**
	 * Drops the last six digits, then splits the rest on the final four and two digits, so
	 * yyyyMMdd followed by six digits becomes yyyy-MM-dd. Non-numeric input throws
	 * NumberFormatException, which the JSONException catch in getSuitableWeatherInfo does not
	 * handle; the general catch in getWeatherInfoByHttp then returns null.
	 */
	private static String getDate(JSONObject day) throws JSONException {
		String date = day.optString("date");
		Long iDate = Long.parseLong(date.trim());
		date = String.valueOf(iDate.longValue() / 1000000);
		return new StringBuffer().append(date.substring(0, date.length() - 4))
				.append("-")
				.append(date.substring(date.length() - 4, date.length() - 2))
				.append("-")
				.append(date.substring(date.length() - 2, date.length()))
				.toString();
	}

	/**
	 * 获取合适的处理过的天气信息
	 * 
	 * @param jWeatherRawInfo
	 * @param city
	 * @return
	 */
	private static JSONObject getSuitableWeatherInfo(
			final JSONObject jWeatherRawInfo, final String city) {
		JSONObject jResult = null;
		try {
			// "forecast" is required, and a missing "future" becomes an empty string that
			// JSONArray rejects, so either case ends in null.
			JSONObject forecast = new JSONObject(
					String.valueOf(jWeatherRawInfo.get("forecast")));
			JSONArray future = new JSONArray(jWeatherRawInfo.optString("future"));
			// 获取当前温度
			String curTemp = getCurTemp(forecast);
			// 获取当前PM2.5
			String pm2p5 = getPm2p5(forecast);
			// 获取当前的AQI
			String aqiValue = getAqiValue(forecast);
			String aqi;
			if (StringUtils.isNumber(aqiValue)) {
				aqi = getAqiInfo(Integer.valueOf(aqiValue));
			} else {
				aqi = "--";
			}
			String date = "";
			JSONArray byDay = new JSONArray();
			// Only the first day supplies the date, so an empty array leaves the date as an empty
			// string.
			for (int i = 0; i < future.length(); i++) {
				JSONObject day = new JSONObject(String.valueOf(future.get(i)));
				if (i == 0) {
					date = getDate(day);
				}
				JSONObject mDay = new JSONObject();
				mDay.put("index", i);
				mDay.put("view", day.optString("weather_type"));
				// Non-integer temperatures throw NumberFormatException, which ends the same way as
				// the date case.
				mDay.put("lowTemp",
						Integer.valueOf(day.optString("min_temp")));
				mDay.put("highTemp",
						Integer.valueOf(day.optString("max_temp")));
				byDay.put(i, mDay);
			}
			jResult = new JSONObject();
			jResult.put("city", city);
			jResult.put("curTemp", curTemp);
			jResult.put("date", date);
			jResult.put("aqi", aqi);
			jResult.put("pm2p5", pm2p5);
			jResult.put("byDay", byDay);
			jResult.put("cmd", "set");

			CKLOG.Debug(TAG, "json formatted:" + jResult.toString());
		} catch (JSONException e) {
			CKLOG.Error(TAG, "invalid json or json result");
			e.printStackTrace();
			jResult = null;
		}
		return jResult;
	}
}
