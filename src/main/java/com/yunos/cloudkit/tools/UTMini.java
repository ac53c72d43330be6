/*
 * Wraps the UT analytics tracker used to report CloudKit events. Each event name is a base name
 * plus a _failed or _success suffix; for example, LOGIN_FAILED is "ck_login_failed". initUTmini
 * configures the shared UTAnalytics instance with the context, channel, debug mode, request
 * authentication and crash handling, then caches a tracker in a static field. All the sendUTData
 * overloads end in the (pageName, map) form. That form fetches the tracker itself if it is still
 * null and sends a custom hit with the map as its properties.
 */
package com.yunos.cloudkit.tools;

import android.content.Context;

import com.ut.mini.UTAnalytics;
import com.ut.mini.UTHitBuilders;
import com.ut.mini.UTTracker;

import java.util.HashMap;
import java.util.Map;

public class UTMini {

    /**
     * Suffixes appended to each base event name below.
     */
    public static final String FAILED = "_failed";
    public static final String SUCCESS = "_success";

    // 百川初始化
    public static final String BAICHUAN_INIT = "ck_init_baichuan";
    public static final String BAICHUAN_INIT_FAILED = BAICHUAN_INIT + FAILED;
    public static final String BAICHUAN_INIT_SUCCESS = BAICHUAN_INIT + SUCCESS;

    // CMNS初始化
    public static final String CMNS_INIT = "ck_init_cmns";
    public static final String CMNS_INIT_FAILED = CMNS_INIT + FAILED;
    public static final String CMNS_INIT_SUCCESS = CMNS_INIT + SUCCESS;

    // 登录
    public static final String LOGIN = "ck_login";
    public static final String LOGIN_FAILED = LOGIN + FAILED;
    public static final String LOGIN_SUCCESS = LOGIN + SUCCESS;

    // 登出
    public static final String LOGOUT = "ck_logout";
    public static final String LOGOUT_FAILED = LOGOUT + FAILED;
    public static final String LOGOUT_SUCCESS = LOGOUT + SUCCESS;

    // 绑定设备
    public static final String JSON_BIND = "ck_binder_json_bind";
    public static final String JSON_BIND_FAILED = JSON_BIND + FAILED;
    public static final String JSON_BIND_SUCCESS = JSON_BIND + SUCCESS;

    // 解绑设备
    public static final String JSON_UNBIND = "ck_binder_json_unbind";
    public static final String JSON_UNBIND_FAILED = JSON_UNBIND + FAILED;
    public static final String JSON_UNBIND_SUCCESS = JSON_UNBIND + SUCCESS;

    // 查询设备流量
    public static final String GET_DEVICE_DATAFLOW = "ck_deviceSimCardManager_getDevDataflow";
    public static final String GET_DEVICE_DATAFLOW_FAILED = GET_DEVICE_DATAFLOW + FAILED;
    public static final String GET_DEVICE_DATAFLOW_SUCCESS = GET_DEVICE_DATAFLOW + SUCCESS;

    // 查询设备手机号
    public static final String GET_DEVICE_PHONENUMBER = "ck_deviceSimCardManager_getDevicePhoneNumber";
    public static final String GET_DEVICE_PHONENUMBER_FAILED = GET_DEVICE_PHONENUMBER + FAILED;
    public static final String GET_DEVICE_PHONENUMBER_SUCCESS = GET_DEVICE_PHONENUMBER + SUCCESS;

    // 查询设备余额
    public static final String GET_DEVICE_CHARGE_BALANCE = "ck_deviceSimCardManager_getDevChargeBalance";
    public static final String GET_DEVICE_CHARGE_BALANCE_FAILED = GET_DEVICE_CHARGE_BALANCE + FAILED;
    public static final String GET_DEVICE_CHARGE_BALANCE_SUCCESS = GET_DEVICE_CHARGE_BALANCE + SUCCESS;

    /**
     * Carrier connect, device location, django token, upload and download, and FOTA check events
     * follow the same base-plus-suffix pattern.
     */
    public static final String CARRIER_CONNECT = "ck_connection_carrier_connect";
    public static final String CARRIER_CONNECT_FAILED = CARRIER_CONNECT+FAILED;
    public static final String CARRIER_CONNECT_SUCCESS = CARRIER_CONNECT+SUCCESS;

    public static final String GET_DEVICE_LOCATION = "ck_cloudManager_getDeviceLocation";
    public static final String GET_DEVICE_LOCATION_FAILED = GET_DEVICE_LOCATION + FAILED;
    public static final String GET_DEVICE_LOCATION_SUCCESS = GET_DEVICE_LOCATION + SUCCESS;

    public static final String DJANGO_GETTOKEN = "ck_django_getToken";
    public static final String DJANGO_GETTOKEN_FAILED = DJANGO_GETTOKEN + FAILED;
    public static final String DJANGO_GETTOKEN_SUCCESS = DJANGO_GETTOKEN + SUCCESS;

    public static final String DJANGO_UPLOADFILE = "ck_django_uploadFile";
    public static final String DJANGO_UPLOADFILE_FAILED = DJANGO_UPLOADFILE + FAILED;
    public static final String DJANGO_UPLOADFILE_SUCCESS = DJANGO_UPLOADFILE + SUCCESS;

    public static final String DJANGO_DOWNLOADFILE = "ck_django_downloadFile";
    public static final String DJANGO_DOWNLOADFILE_FAILED = DJANGO_DOWNLOADFILE + FAILED;
    public static final String DJANGO_DOWNLOADFILE_SUCCESS = DJANGO_DOWNLOADFILE + SUCCESS;

    public static final String FOTA_CHECK = "ck_fota_check";
    public static final String FOTA_CHECK_FAILED = FOTA_CHECK + FAILED;
    public static final String FOTA_CHECK_SUCCESS = FOTA_CHECK + SUCCESS;

    /**
     * The same key is used for request authentication and to pick the tracker.
     */
    private static final String UT_APPKEY = "YOUR_UT_APPKEY";

    /**
     * Null until initUTmini runs or the first send fetches it.
     */
    private static UTTracker tracker = null;

    /**
     * Call this before sending. sendUTData can fetch a tracker on its own, but it does not set the
     * context, channel or authentication configured here.
     */
    public static void initUTmini(Context context) {

        UTAnalytics.getInstance().setContext(context);
        UTAnalytics.getInstance().setChannel("yunos");
        UTAnalytics.getInstance().turnOnDebug();

        AdvancedUTSecuritySDKRequestAuthentication requestAuthentication = new AdvancedUTSecuritySDKRequestAuthentication(
                UT_APPKEY, context);

        UTAnalytics.getInstance().setRequestAuthentication(requestAuthentication);// 设置request鉴权
        UTAnalytics.getInstance().setCrashCaughtListener(new CrashUtils());

        // Turns on a second crash handler alongside the CrashUtils listener registered just above.
        IdcUTMiniCrashHandler crashHandler = new IdcUTMiniCrashHandler();
        crashHandler.turnOn();

        // The tracker is fetched last, after the shared instance has been configured.
        tracker = UTAnalytics.getInstance().getTracker(UT_APPKEY);
    }

    public static void sendUTData(String pageName, Map<String, String> map) {
        try {

            if (tracker == null) {
                tracker = UTAnalytics.getInstance().getTracker(UT_APPKEY);
            }

            // builder
            UTHitBuilders.UTCustomHitBuilder customHitBuilder = new UTHitBuilders.UTCustomHitBuilder(pageName);
            // A null map, as passed by the single-argument overload, is handed straight to
            // setProperties.
            customHitBuilder.setProperties(map);

            // Any exception from building or sending the hit is caught and dropped, so a reporting
            // failure here does not reach the caller.
            tracker.send(customHitBuilder.build());
        } catch (Exception e) {
        }

    }

    public static void sendUTData(String pageName) {
        sendUTData(pageName, null);
    }

    /**
     * Example: code 404 with desc "timeout" gives ck_code "404" and ck_result
     * "code=404;msg=timeout".
     */
    public static void sendUTData(String pageName, int code, String desc) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("ck_code", String.valueOf(code));
        String result = "code=" + Integer.toString(code) + ";msg=" + desc;
        map.put("ck_result", result);
        sendUTData(pageName, map);
    }

    /**
     * Params are joined with no separator, so "a" and "b" become params "ab"; calling with no
     * params stores an empty string.
     */
    public static void sendUTData(String pageName, int code, String desc, String... params) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("ck_code", String.valueOf(code));
        String result = "code=" + Integer.toString(code) + ";msg=" + desc;
        map.put("ck_result", result);
        String str = "";
        for (String string : params) {
            str += string;
        }
        map.put("params", str);
        sendUTData(pageName, map);
    }

}
