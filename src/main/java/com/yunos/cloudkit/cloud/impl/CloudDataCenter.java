/*
 * Sends requests to a cloud RPC service to bind accounts and devices, query devices and pass
 * messages to the IDC handler, and fetches a device token over plain HTTP. Most public methods
 * build a parameter map and hand it to requestCloud, which runs doRequestCloud on the caller's
 * thread when that is not the main thread and on a new thread otherwise, so callbacks usually
 * arrive off the main thread. doRequestCloud refreshes the session id and retries, both on
 * exceptions and on responses that signal an expired session. Account binding first makes sure a
 * device token exists, fetching one over HTTP when the profile has none. IDC calls go through
 * PushMessageToIdc, which wraps the function, params and system data in a "context" object and
 * hands callers only the "values" array.
 */
package com.yunos.cloudkit.cloud.impl;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.model.Result;
import com.alibaba.sdk.android.rpc.RpcService;
import com.alibaba.sdk.android.rpc.model.RpcRequest;
import com.yunos.cloudkit.account.AccountManagerImpl;
import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.api.callback.BindingListener;
import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.OnResultCallback;
import com.yunos.cloudkit.api.callback.SimpleCallback;
import com.yunos.cloudkit.cloud.TargetConfig;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.device.DeviceInfo;
import com.yunos.cloudkit.init.CloudKitProfile;
import com.yunos.cloudkit.plugin.PluginLifecycleManager;
import com.yunos.cloudkit.protocol.JsonProtocolConstant;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.tools.StringUtils;
import com.yunos.cloudkit.utils.OSUtils;
import com.yunos.cloudkit.version.Version;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudDataCenter {
    protected static final String TAG = CloudDataCenter.class.getSimpleName();
    /**
     * Singleton set on the first instance() call; the object comes from AlibabaSDK.getService
     * rather than from a constructor call here.
     */
    private static CloudDataCenter instance_obj = null;
    private RpcService rpcService;
    /**
     * Sent as "linkType" inside the deviceInfo JSON built by packDeviceInfo for bindDeviceToCloud.
     */
    private static String LINKED_TYPE = "1";

    /**
     * Double-checked locking, so only one thread asks AlibabaSDK for the service while others wait
     * on the class lock.
     */
    public static CloudDataCenter instance() {
        if (instance_obj == null) {
            synchronized(CloudDataCenter.class){
                if(instance_obj == null){
                    instance_obj = AlibabaSDK.getService(CloudDataCenter.class);
                }
            }
        }
        return instance_obj;
    }

    /**
     * The RpcService given here is the one every invoke call in this class uses.
     */
    public CloudDataCenter(RpcService rpcService) {
        this.rpcService = rpcService;
    }

    /**
     * tryTimes 1 allows one retry after an exception, so a request runs at most twice before
     * failing with -40.
     */
    public void requestCloud(final String target,
            final Map<String, Object> params,
            final CallCloudCallback listener) {
        requestCloud(target, params, listener, 1);
    }

    /**
     * Input errors are reported synchronously on the caller's thread with -10; every other outcome
     * comes from doRequestCloud, on a background thread when called from the main thread.
     */
    public void requestCloud(final String target,
            final Map<String, Object> params,
            final CallCloudCallback listener,
            final int tryTimes) {
        if (TextUtils.isEmpty(target) || params == null) {
            listener.onFail(-10);
            return;
        }
        CKLOG.Debug(TAG, "in requestCloud params = " + params);
        // Network calls must not run on the main thread, so only calls from the main thread get a
        // new thread; calls already off it block the caller until the callback has run.
        if(Thread.currentThread() != Looper.getMainLooper().getThread()) {
            // The expired-session budget is fixed at 3, whatever tryTimes is.
            doRequestCloud(target, params, listener, tryTimes, 3);
        } else {
            new Thread(new Runnable() {
                public void run() {
                    doRequestCloud(target, params, listener, tryTimes, 3);
                }
            }).start();
        } 
    }

    /**
     * Recursive, with two separate budgets: failRetryTimes counts retries after an exception and
     * expiredRetrytimes counts retries after an expired session. Neither is reset by the other.
     * For example, failRetryTimes 2 gives up to three invocations if each throws, and the third
     * failure reports -40.
     */
    private void doRequestCloud(final String target,
            final Map<String, Object> params,
            final CallCloudCallback listener,
            final int failRetryTimes,
            final int expiredRetrytimes) {
        String response;
        try {
            RpcRequest request = new RpcRequest();
            request.target = target;
            // The API version comes from the profile on every attempt, so a retry sends the same
            // version.
            request.version = CloudKitProfile.instance().getVersion();
            request.params = params;
            response = rpcService.invoke(request);
        } catch(Exception e) {
            e.printStackTrace();
            if(failRetryTimes > 0) {
                // The session id is refreshed before an exception retry, but its result is not
                // checked; the retry runs even if the refresh returned nothing.
                PluginLifecycleManager.getSessionService().refreshSId();
                doRequestCloud(target, params, listener, failRetryTimes - 1, expiredRetrytimes);
            } else {
                listener.onFail(-40);
            }
            return;
        }
        // session expired
        if(response.contains("account.get_account_by_sessionid")) {
            CKLOG.Warning(TAG, "sessionId expired!!!");
            if (expiredRetrytimes > 0) {
                Result<String> sId = PluginLifecycleManager.getSessionService().refreshSId();
                // A retry happens only when the refresh returns a non-empty id; a null result or
                // empty data falls through to -41 at once, even with budget left.
                if (sId != null && !TextUtils.isEmpty(sId.data)) {
                    CKLOG.Debug(TAG, "refresh sessionid, call doRequestCloud again, method:" + target);
                    doRequestCloud(target, params, listener, failRetryTimes, expiredRetrytimes - 1);
                    return;
                }
            }
            listener.onFail(-41);
        } else {
            CKLOG.Debug(TAG, "response=" + response);
            // The raw response string is passed on unparsed; callers decode the JSON themselves.
            listener.onSuccess(response);
        }
    }

    /**
     * Synchronous variant: it runs on the caller's thread, makes one attempt with no session
     * handling, and returns an empty string when invoke throws. The function and params are nested
     * under a single "context" entry.
     */
    public String doRequestCloud(String target, String function, JSONObject params) {
        String response = "";
        Map<String, Object> msgBody = new HashMap<String, Object>();

        JSONObject obj = new JSONObject();
        try {
            obj.put("function", function);
            obj.put("params", params);
        } catch (JSONException e) {
        }

        msgBody.put("context", obj);

        try {
            RpcRequest request = new RpcRequest();
            request.target = target;
            request.version = CloudKitProfile.instance().getVersion();
            request.params = msgBody;
            response = rpcService.invoke(request);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * The appPackage argument is only checked for emptiness; the value sent is
     * ctx.getPackageName(). Any of sessionId, appPackage or deviceToken being empty fails with -10
     * before any network call.
     */
    void doBindAccountToCloud(final String sessionId,
            final String appPackage,
            String deviceToken,
            final BindingListener listener,
            final Context ctx,
            final String action) {
        if(StringUtils.isOneParamEmpty("in CloudDataCenter doBindAccountToCloud", sessionId, appPackage, deviceToken)) {
            listener.onFail(-10);
            return;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("sessionId", sessionId);
        params.put("appPackage", ctx.getPackageName());
        params.put("domain", "taobao");
        params.put("deviceToken", deviceToken);
		params.put("mobileOS", 
		        OSUtils.isYunOS() ? JsonProtocolConstant.JSON_YUNOS:JsonProtocolConstant.JSON_ANDROID);
        params.put("action", action);
        requestCloud(TargetConfig.getTargetName_user(), params, new CallCloudCallback() {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject jResponse = new JSONObject(data);
                    // The code field is read as a string and compared case-insensitively, so a
                    // numeric 0 and the text "0" both match.
                    if(jResponse.optString("code").equalsIgnoreCase("0")) {
                        // A login counts only when the raw text contains "kp"; then kp is read
                        // from the first element of the values array. If values is missing,
                        // optJSONArray returns null, the chained call throws, and the catch below
                        // reports -5.
                        if("login".equalsIgnoreCase(action) && (data.contains("kp"))) {
                            String kp = jResponse.optJSONArray("values").optJSONObject(0).optString("kp");
                            String msg = jResponse.optString("msg");
                            // && binds tighter than ||. This fails with 34 either when msg is
                            // something other than "success" or when kp is empty.
                            if (!TextUtils.isEmpty(msg) && !"success".equalsIgnoreCase(msg) || TextUtils.isEmpty(kp)){
                                listener.onFail(BindingListener.FAIL_BIND_USER_TO_CLOUD);
                            } else {
                                CKLOG.Debug(TAG, "in doBindAccountToCloud kp received");
                                // The kp is stored in the profile before the listener is told, so
                                // code run from onSuccess can already read it.
                                CloudKitProfile.instance().setKp(kp);
                                listener.onSuccess(0);
                            }
                        } else if(jResponse.optString("code").equalsIgnoreCase("0") 
                                && "logout".equalsIgnoreCase(action)) {
                            listener.onSuccess(0);
                        } else {
                            listener.onFail(BindingListener.FAIL_BIND_USER_TO_CLOUD);
                        }
                    } else if(jResponse.optString("code").equalsIgnoreCase("101")){
                        listener.onFail(-41);
                    } else {
                        listener.onFail(BindingListener.FAIL_BIND_USER_TO_CLOUD);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onFail(-5);
                }
            }

            @Override
            public void onFail(int repondCode) {
                listener.onFail(repondCode);
            }
        });
    }

    /**
     * A cached device token is used directly; otherwise one is fetched first and binding continues
     * inside its callback. A failed fetch reports -31.
     */
    public void bindAccountToCloud(final BindingListener listener,
            final Context ctx,
            final String action,
            final String sessionid) {
        CKLOG.Debug(TAG, "bind/unbind UserToCloud...");
        String deviceToken = CloudKitProfile.instance().getAppDeviceToken();
        CKLOG.Debug(TAG, "AppDeviceToken present=" + !TextUtils.isEmpty(deviceToken));

        if(TextUtils.isEmpty(deviceToken)) {
            String appkey = CloudKitProfile.instance().getYunOSAppKey();
            String deviceuuid = CloudKitProfile.instance().getDeviceId();
            // imei is passed as null, so the fetch depends on the profile's device id being
            // non-empty; otherwise getDeviceToken fails at once.
            getDeviceToken(appkey, deviceuuid, null, ctx, new SimpleCallback() {

                @Override
                public void onSuccess(String data) {
                    CKLOG.Debug(TAG, "getDeviceToken success..");
                    doBindAccountToCloud(sessionid, ctx.getPackageName(), data, listener, ctx, action);
                }

                @Override
                public void onFail(String msg) {
                    CKLOG.Debug(TAG, "FAIL_GET_DEVICE_TOKEN");
                    listener.onFail(-31);
                }
            });
        } else {
            doBindAccountToCloud(sessionid, ctx.getPackageName(), deviceToken, listener, ctx, action);
        }
    }

    /**
     * Uses the current account session id and cached device token without checking them. Retries
     * once after an exception (tryTimes 2), and every transport failure is reported as
     * FAIL_BIND_DEV_TO_CLOUD, so the underlying code is not passed on.
     */
    public void bindDeviceToCloud(final DeviceConnection conn,
            DeviceInfo deviceInfo ,
            final BindingListener listener,
            final String action) {
        CKLOG.Debug(TAG, "in bindDeviceToCloud... deviceInfo = " + deviceInfo);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("sessionId", AccountManagerImpl.instance().getSessionId());
        params.put("appPackage", CloudKitProfile.instance().getContext().getPackageName());
        params.put("domain", "taobao");
        params.put("deviceToken", CloudKitProfile.instance().getAppDeviceToken());
        params.put("action", action);
        params.put("deviceInfo",
                packDeviceInfo(deviceInfo, conn.getCuuid(), LINKED_TYPE));

        requestCloud(TargetConfig.getTargetName_device(), params, new CallCloudCallback() {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject jResponse = new JSONObject(data);
                    // optInt gives 0 when code is absent or not numeric, so such a response is
                    // also treated as success.
                    if(jResponse.optInt("code") == 0) {
                        listener.onSuccess(0);
                    } else {
                        CKLOG.Error(TAG, "fail to bind device to cloud");
                        listener.onFail(BindingListener.FAIL_BIND_DEV_TO_CLOUD);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFail(-5);
                }
            }

            @Override
            public void onFail(int repondCode) {
                CKLOG.Error(TAG, "fail to bind device to cloud");
                listener.onFail(BindingListener.FAIL_BIND_DEV_TO_CLOUD);
            }
        }, 2);
    }

    /**
     * Builds one JSON object from deviceInfo, the given cuuid and linkType, and the profile app
     * key, and returns it as a string. It returns null if a put throws JSONException.
     */
    String packDeviceInfo(DeviceInfo deviceInfo, String cuuid, String linkedType) {
        String s = null;
        try {
            s = new JSONObject()
            .put("deviceInnerModel", deviceInfo.getInternalName())
            .put("osInnerVersion", deviceInfo.getInternalVersion())
            .put("cuuid", cuuid)
            .put("deviceType", deviceInfo.getType())
            .put("manufacturer",deviceInfo.getManufacturer())
            .put("appKey", CloudKitProfile.instance().getBaichuanAppKey())
            .put("deviceModel",deviceInfo.getDeviceModel())
            .put("linkType", linkedType)
            .put("osVersion", deviceInfo.getVersion())
            .put("detail", deviceInfo.getDetail()).toString();
            CKLOG.Debug(TAG, "deviceInfo result = " + s);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return s;
    }
    
    /**
     * kp must be non-empty, else -10. Paging is passed through as offset and limit, and the
     * request allows one retry after an exception (tryTimes 2). The listener gets the raw
     * response.
     */
    public void getUserBindDevices(String kp, int offset, int limit, final CallCloudCallback listener) {
        if(StringUtils.isOneParamEmpty("in CloudDataCenter getUserBindDevices", kp)) {
            listener.onFail(-10);
            return;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("kp", kp);
        params.put("domain", "taobao");
        params.put("offset", offset);
        params.put("limit", limit);

        requestCloud(TargetConfig.getTargetName_userbind(), params, listener, 2);
    }
    
    public void getUploadRawData(String kp, String cuuid, int type,int orderType, long startTime, long endTime, int offset, int limit, final CallCloudCallback listener) {
        // The login check blocks only when an AccountManager exists and reports not logged in
        // (-25); with no instance the request still goes out.
        if((AccountManager.instance() != null && !AccountManager.instance().isLogin())) {
            listener.onFail(-25);
            return;
        }
        
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("kp", kp);
        params.put("cuuid", cuuid);
        params.put("domain", "taobao");
        params.put("type", type);
        params.put("offset", offset);
        params.put("limit", limit);
        params.put("orderType",orderType);
        params.put("startTime",startTime);
        params.put("endTime",endTime);
        // Uses the default tryTimes of 1.
        requestCloud(TargetConfig.getTargetName_upload(), params, listener);
    }

    /**
     * cuuid is not checked here; an empty one is still sent, since requestCloud only rejects a
     * null map.
     */
    public void getDeviceInfo(String cuuid, CallCloudCallback listener) {
        CKLOG.Debug(TAG, "getDeviceInfo from cloud, cuuid=" + cuuid);
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("cuuid", cuuid);
        params.put("domain", "taobao");
        requestCloud(TargetConfig.getTargetName_device_get(), params, listener);
    }

    /**
     * Goes through the IDC path, so the callback receives the values array string rather than the
     * full response.
     */
    public void getDeviceBindInfo(String cuuid, CallCloudCallback callback) {
        CKLOG.Debug(TAG, "getDeviceBindInfo from cloud, cuuid=" + cuuid);
        JSONObject params = new JSONObject();
        try {
            params.put("cuuid", cuuid);
        } catch (JSONException e) {
            // A failed put reports -10, but the method does not return, so the request is still
            // made.
            callback.onFail(-10);
        }
        instance().PushMessageToIdc(TargetConfig.getTargetName_handler(),
                "yunos.idc.bindinfo.get", params, callback);
    }

    /**
     * A cached token is returned synchronously on the caller's thread with no network call.
     * Otherwise at least one of uuid and imei must be non-empty, and the HTTP fetch runs off the
     * main thread.
     */
    public static void getDeviceToken(final String appkeyFromYunos, final String uuid,
            final String imei, final Context ctx, final SimpleCallback sCallback) {
        String deviceToken = CloudKitProfile.instance().getAppDeviceToken();
        if(!TextUtils.isEmpty(deviceToken)) {
            sCallback.onSuccess(deviceToken);
        } else {
            CKLOG.Debug(TAG, "getDeviceTokenFromYunos...");
            if(StringUtils.isParamsAllEmpty(uuid,imei)) {
                CKLOG.Error(TAG, "uuid and imei must not be all null!");
                try {
                    // The exception is thrown and caught at once only so a stack trace is printed
                    // before the failure is reported through onFail.
                    throw new IllegalArgumentException("uuid and imei must not be all null!");
                } catch (Exception e) {
                    e.printStackTrace();
                    sCallback.onFail("fail get deviceid in getDeviceToken...");
                }
            } else {
                CKLOG.Debug(TAG, "deviceId = " + imei);
                if(Thread.currentThread() != Looper.getMainLooper().getThread()) {
                    getDeviceTokenByHttp(appkeyFromYunos, uuid, imei, ctx, sCallback);
                } else {
                    new Thread(new Runnable() {
                        public void run() {
                            getDeviceTokenByHttp(appkeyFromYunos, uuid, imei, ctx, sCallback);
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * The caller's params are copied and then given sessionId, deviceToken and appPackage; a
     * "system" block adds SDK version, OS type, API version, app key and the current time in
     * milliseconds. A response code other than 0 gives -42, a missing or non-numeric code gives
     * -5, and a missing values array becomes "[]".
     */
    public void PushMessageToIdc(final String interfaceName, 
            final String function, 
            JSONObject params,
            final CallCloudCallback callback) {
        Map<String, Object> msgBody = new HashMap<String, Object>();
        JSONObject obj = new JSONObject();
        try {
            // Copying through toString keeps the added keys out of the caller's JSONObject.
            JSONObject fullparams = new JSONObject(params.toString());
            fullparams.put("sessionId", AccountManager.getSuitableSessionId())
            .put("deviceToken", CloudKitProfile.instance().getAppDeviceToken())
            .put("appPackage", CloudKitProfile.instance().getContext().getPackageName());
            
            JSONObject systemObj = new JSONObject();
            systemObj.put("sdkVersion",Version.getVersion())
            .put("mobileOs", OSUtils.getOsTypeString())
            .put("apiVersion", CloudKitProfile.instance().getVersion())
            .put("appKey", CloudKitProfile.instance().getBaichuanAppKey())
            .put("occurTime", System.currentTimeMillis());

            obj.put("params", fullparams);
            obj.put("function",function);
            obj.put("system", systemObj);
        } catch (JSONException e1) {
        }

        msgBody.put("context", obj);

        requestCloud(interfaceName, msgBody, new CallCloudCallback() {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject obj = new JSONObject(data);
                    // getInt throws when code is absent, which lands in the catch and reports -5
                    // rather than -42.
                    if(obj.getInt("code") != 0) {
                        CKLOG.Error(TAG, "PushMessageToIdc, error: " + obj.optString("msg"));
                        callback.onFail(-42);
                    } else {
                        JSONArray values = obj.optJSONArray("values");
                        // Returning "[]" for a missing array lets callers always parse the result
                        // as a JSONArray.
                        callback.onSuccess((values == null) ? "[]" : values.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFail(-5);
                }
            }

            @Override
            public void onFail(int responseCode) {
                callback.onFail(responseCode);
            }
        });
    }
    
    /**
     * Each call makes a new client with 20-second connect and read timeouts, an 8 KB socket buffer
     * and redirects followed. The caller owns it and must shut down its connection manager, as
     * getDeviceTokenByHttp does.
     */
    public static HttpClient getHttpClient() {
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
        HttpConnectionParams.setSoTimeout(httpParams, 20000);
        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
        HttpClientParams.setRedirecting(httpParams, true);
        // Set the specified user agent.
        String userAgent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2)"
                + " Gecko/20100115 Firefox/3.6";
        HttpProtocolParams.setUserAgent(httpParams, userAgent);
        return new DefaultHttpClient(httpParams);
    }
    
    private static void getDeviceTokenByHttp(final String appkeyFromYunos, final String uuid,
            final String imei, final Context ctx, final SimpleCallback sCallback) {
        CKLOG.Debug(TAG, "in getDeviceTokenByHttp");
        // The server base can be set through the system property; "/genDeviceToken" is always
        // appended.
        HttpPost httpRequest = new HttpPost(System.getProperty("cloudkit.cmnsguider.server", "https://cmnsguider.yunos.com") + "/genDeviceToken");
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        CKLOG.Debug(TAG, "uuid=" + uuid);
        CKLOG.Debug(TAG, "imei=" + imei);
        CKLOG.Debug(TAG, "appkeyFromYunos=" + appkeyFromYunos);
        params.add(new BasicNameValuePair("uuid", uuid));
        params.add(new BasicNameValuePair("imei", imei));
        params.add(new BasicNameValuePair("appKey", appkeyFromYunos));
        HttpClient client = getHttpClient();
        try {
            // The form is UTF-8 encoded; an UnsupportedEncodingException is an IOException, so the
            // catch below reports it through onFail.
            httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            HttpResponse httpResponse = client.execute(httpRequest);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // Integer division accepts any 2xx status: 200 / 100 and 204 / 100 both give 2, while
            // 404 gives 4 and fails.
            if(statusCode / 100 == 2) {
                InputStream is = httpResponse.getEntity().getContent();
                String result = StringUtils.streamToStr(is);
                CKLOG.Debug(TAG, "strResult received");
                // The whole response body is passed to the callback as the token string.
                sCallback.onSuccess(result);
            } else {
                CKLOG.Debug(TAG, "get error: fail http connection, statusCode = " + statusCode);
                sCallback.onFail("get error: fail http connection, statusCode = " + statusCode);
            }
        }  catch (IOException e) {
            e.printStackTrace();
            sCallback.onFail("get error:" + e.toString());
        } finally {
            // Shutting down in finally releases the client's connections after success, error
            // status or IOException alike.
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Sends cuuid, phonenum and type to the IDC "querysendcontent" function; failures from
     * PushMessageToIdc reach listener with their code, and a JSONException from put gives -1.
     */
    public void getDeviceBalance(String cuuid, String type, String phonenum, final CallCloudCallback listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("cuuid", cuuid);
            params.put("phonenum", phonenum);
            params.put("type", type);
            PushMessageToIdc(TargetConfig.getTargetName_handler(), 
                    "idc.sms.querysendcontent", params, new CallCloudCallback() {

                @Override
                public void onSuccess(String data) {
                    CKLOG.Debug(TAG, "getDeviceBalance, data:" + data);
                }

                @Override
                public void onFail(int reponseCode) {
                    listener.onFail(reponseCode);
                }});
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFail(-1);
        }
    }

    /**
     * Sends cuuid to the IDC "getDevicePhone" function; failures reach listener with their code.
     */
    public void getDevicePhoneNumber(String cuuid, final CallCloudCallback listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("cuuid", cuuid);
        } catch (JSONException e) {
            e.printStackTrace();
            // After -1 is reported the method goes on to send the request.
            listener.onFail(-1);
        }
        PushMessageToIdc(TargetConfig.getTargetName_handler(), 
                "idc.sms.getDevicePhone", params, new CallCloudCallback() {

            @Override
            public void onSuccess(String data) {
                CKLOG.Debug(TAG, "getDevicePhoneNumber, data:" + data);
                
            }

            @Override
            public void onFail(int reponseCode) {
                listener.onFail(reponseCode);
                
            }});
    }

    /**
     * Adds "phone" to the caller's params object itself, so the caller sees that key afterwards;
     * the IDC request then gets its own copy.
     */
    public void doVerificationCode(String phoneNum, 
            String function, 
            JSONObject params, 
            final CallCloudCallback callback) {
        try {
            params.put("phone", phoneNum);
            PushMessageToIdc(TargetConfig.getTargetName_handler(), 
                    function, params, new CallCloudCallback() {

                @Override
                public void onSuccess(String data) {
                    try {
                        // Success means at least one element; its first object is returned as a
                        // string, and an empty array or a parse error gives -1.
                        JSONArray values = new JSONArray(data);
                        if((values != null) && (values.length() > 0))  {
                            callback.onSuccess(values.getJSONObject(0).toString());
                        } else {
                            callback.onFail(-1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onFail(-1);
                    }
                }

                @Override
                public void onFail(int reponseCode) {
                    callback.onFail(reponseCode);
                }});
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onFail(-1);
        }
    }

    /**
     * Results map to codes: isOnline true gives 0, false or absent gives -1, an empty values array
     * gives -4, a parse error gives -5, and transport failures pass their own code through.
     */
    public void testDeviceIsOnline(String cuuid, final OnResultCallback callback) {
        CKLOG.Debug(TAG, "testDeviceIsOnline...");
        JSONObject params = new JSONObject();
        try {
            params.put("cuuid", cuuid);
        } catch (JSONException e) {
            e.printStackTrace();
            // A failed put ends the call with -10 before any request is sent.
            callback.onResult(-10);
            return;
        }
        PushMessageToIdc(TargetConfig.getTargetName_handler(), 
                "yunos.idc.device.isOnline", params, new CallCloudCallback() {

            @Override
            public void onSuccess(String data) {
                try {
                    JSONArray values = new JSONArray(data);
                    if((values != null) && (values.length() > 0))  {
                        callback.onResult(values.getJSONObject(0).optBoolean("isOnline") ? 0 : -1);
                    } else {
                        callback.onResult(-4);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onResult(-5);
                }
            }

            @Override
            public void onFail(int reponseCode) {
                callback.onResult(reponseCode);
            }});
    }
}
