/*
 * Builds HTTP requests for each server call and hands them to the shared HttpEngine. The four
 * reads put their parameters in the query string, issue a blocking GET and return the parsed
 * ApiResponse. Any IOException is swapped for a failed envelope with no result. The two SIM calls
 * POST a form plus a sign computed over the same fields, and get their outcome through a listener
 * once HttpEngine's queued call finishes. All endpoint addresses come from the RequestURL
 * singleton.
 */
package com.syderia.marathon.api;

import com.google.gson.reflect.TypeToken;
import com.syderia.marathon.model.Sport;
import com.syderia.marathon.model.apimodel.ActivceSim;
import com.syderia.marathon.model.apimodel.PhoneInfo;
import com.syderia.marathon.model.apimodel.SportItem;
import com.syderia.marathon.model.apimodel.SportPerkm;
import com.syderia.marathon.model.apimodel.UserAnalysis;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.umeng.socialize.utils.Log;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.TreeMap;

public class ApiImpl implements Api {

    private HttpEngine httpEngine;
    private RequestURL requestURL;

    /**
     * Both collaborators are process-wide singletons, so every ApiImpl shares one HTTP client and
     * one set of endpoint URLs.
     */
    public ApiImpl(){
        httpEngine = HttpEngine.getInstance();
        requestURL = RequestURL.getIntance();
    }

    @Override
    public ApiResponse getSportHistoryRecord(String user_id, int page) {
        String url = requestURL.getHistoryurl()+"?user_id="+user_id+"&page="+page;
        ApiResponse apiResponse;

        Request request = new Request.Builder()
                .url(url)
                .build();

        // The anonymous TypeToken subclass keeps the full generic type, so Gson builds a List of
        // Sport inside the envelope rather than a list of untyped maps.
        Type type = new TypeToken<ApiResponse<List<Sport>>>(){}.getType();

        // On a non-2xx status, HttpEngine.get returns an envelope holding an Error instead of a
        // list. On IOException the fallback envelope has a null result, which AppActionImpl
        // reports as onFalure(null).
        try {
            apiResponse = httpEngine.get(request, type);
        } catch (IOException e) {
            e.printStackTrace();
            apiResponse = new ApiResponse(false);
        }
        return apiResponse;
    }

    @Override
    public ApiResponse getSportItemTrack(String user_id, String sport_key) {
        String url = requestURL.getItemurl()+"?user_id="+user_id+"&sport_key="+sport_key;
        ApiResponse apiResponse;

        Request request = new Request.Builder()
                .url(url)
                .build();

        Type type = new TypeToken<ApiResponse<SportItem>>(){}.getType();

        try {
            apiResponse = httpEngine.get(request, type);
        } catch (IOException e) {
            e.printStackTrace();
            apiResponse = new ApiResponse(false);
        }
        return apiResponse;
    }

    @Override
    public ApiResponse getPerKmData(String user_id, String sport_key) {
        String url = requestURL.getPerkmurl()+"?user_id="+user_id+"&sport_key="+sport_key;
        ApiResponse apiResponse;

        Request request = new Request.Builder()
                .url(url)
                .build();

        Type type = new TypeToken<ApiResponse<SportPerkm>>(){}.getType();

        try {
            apiResponse = httpEngine.get(request, type);
        } catch (IOException e) {
            e.printStackTrace();
            apiResponse = new ApiResponse(false);
        }
        return apiResponse;
    }

    @Override
    public ApiResponse getUserAnalysisData(String user_id) {
        String url = requestURL.getUseranalysisurl()+"?user_id="+user_id;
        ApiResponse apiResponse;

        Request request = new Request.Builder()
                .url(url)
                .build();

        Type type = new TypeToken<ApiResponse<UserAnalysis>>(){}.getType();

        try {
            apiResponse = httpEngine.get(request, type);
        } catch (IOException e) {
            e.printStackTrace();
            apiResponse = new ApiResponse(false);
        }
        return apiResponse;
    }

    @Override
    public void activeSim(String iccid, String cert_num, String cert_addr, String cert_name, final ApiCallbackListener<ApiResponse<ActivceSim>> apiCallbackListener) {
        String url = requestURL.getSimactivationurl();
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        formEncodingBuilder.add("iccid",iccid);
        formEncodingBuilder.add("cert_num", cert_num);
        formEncodingBuilder.add("cert_addr", cert_addr);
        formEncodingBuilder.add("cert_name", cert_name);


        // The TreeMap holds the same four values as the form, ordered by key, so the sign is
        // computed over exactly the submitted fields in a fixed order. The sign itself is added to
        // the form only afterwards and is not part of the map.
        TreeMap paramsMap = new TreeMap<String, String>();
        paramsMap.put("iccid",iccid);
        paramsMap.put("cert_num", cert_num);
        paramsMap.put("cert_addr", cert_addr);
        paramsMap.put("cert_name", cert_name);
        String sign = new SignMaker(paramsMap).getSign();

        formEncodingBuilder.add("sign", sign);

        Request request = new Request.Builder()
                .url(url)
                .post(formEncodingBuilder.build())
                .build();

        // HttpEngine parses a 2xx body with this type on its worker thread and passes the
        // resulting envelope to onSuccess.
        Type type = new TypeToken<ApiResponse<ActivceSim>>(){}.getType();
        // If queuing throws, the listener gets onFalure(null) at once on the calling thread, the
        // same null HttpEngine passes on a network failure.
        try {
            httpEngine.post(request, type, apiCallbackListener);
        } catch (IOException e) {
            e.printStackTrace();
            apiCallbackListener.onFalure(null);
        }
    }

    @Override
    public void getPhoneNumber(String iccid, String imei, final ApiCallbackListener<ApiResponse<PhoneInfo>> apiCallbackListener) {
        String url = requestURL.getPhoneNumber();
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        formEncodingBuilder.add("iccid",iccid);
        formEncodingBuilder.add("imei", imei);

        // As in activeSim, the signed map mirrors the form fields, here iccid and imei.
        TreeMap paramsMap = new TreeMap<String, String>();
        paramsMap.put("iccid",iccid);
        paramsMap.put("imei", imei);
        String sign = new SignMaker(paramsMap).getSign();

        formEncodingBuilder.add("sign", sign);

        Log.d("ApiImpl", url.toString()+" sign="+sign);

        Request request = new Request.Builder()
                .url(url)
                .post(formEncodingBuilder.build())
                .build();

        Type type = new TypeToken<ApiResponse<PhoneInfo>>(){}.getType();
        try {
            httpEngine.post(request, type, apiCallbackListener);
        } catch (IOException e) {
            e.printStackTrace();
            apiCallbackListener.onFalure(null);
        }
    }

}
