/*
 * Runs OkHttp calls and turns JSON bodies into typed objects with one Gson. The blocking get
 * methods are for code already off the main thread. post enqueues the call and reports to a
 * listener from OkHttp's worker thread. Bodies with an error status are parsed by getError as an
 * envelope holding an Error.
 */
package com.syderia.marathon.api;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

public class HttpEngine {
    private OkHttpClient okHttpClient;
    private Gson gson;
    private static HttpEngine httpEngine;

    /**
     * Lazily creates one shared instance; synchronized so that two first callers cannot each build
     * a client.
     */
    public static synchronized HttpEngine getInstance(){
        if(httpEngine == null)
            httpEngine = new HttpEngine();
        return httpEngine;
    }

    public HttpEngine(){
        okHttpClient = new OkHttpClient();
        // Only the connect phase is bounded, at 10 seconds; reads keep the client's default
        // setting.
        okHttpClient.setConnectTimeout(10, TimeUnit.SECONDS);
        gson = new Gson();
    }

    public <T> T get(Request request, Type typeOfT) throws IOException {
        Response response = okHttpClient.newCall(request).execute();
        T t = null;
        // For a non-2xx status, the Error envelope is returned through an unchecked cast. A caller
        // expecting ApiResponse of a payload then gets one whose result is an Error, with the
        // success flag taken from the body, or false from the fallback.
        if(response.isSuccessful()){
            String res = response.body().string();
            t = gson.fromJson(res, typeOfT);
        }else {
            String err = response.body().string();
            ApiResponse<com.syderia.marathon.model.Error> apiError = getError(err);
            t = (T) apiError;
        }
        return t;
    }

    /**
     * This overload returns null for a non-2xx status instead of parsing an error.
     */
    public <T> T get(Request request, Class<T> classOfT) throws IOException {
        T t = null;
        Response response = okHttpClient.newCall(request).execute();
        if(response.isSuccessful()){
            String res = response.body().string();
            t = gson.fromJson(res, classOfT);
        }
        return t;
    }

    public <T> void post(Request request, final Type typeOfT, final ApiCallbackListener<T> apiCallbackListener) throws IOException{
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                apiCallbackListener.onFalure(null);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // A 2xx reply goes to onSuccess with the parsed object. Any other status goes to
                // onFalure with the body's Error, or null when the body held none.
                if(response.isSuccessful()){
                    String res = response.body().string();
                    T t = gson.fromJson(res, typeOfT);
                    apiCallbackListener.onSuccess(t);
                }else {
                    String err = response.body().string();
                    ApiResponse<com.syderia.marathon.model.Error> apiError = getError(err);
                    apiCallbackListener.onFalure(apiError.getResult());
                }
            }
        });
    }

    private Type getErrorType(){
        return new TypeToken<ApiResponse<com.syderia.marathon.model.Error>>(){}.getType();
    }

    /**
     * An error body that is empty or not the JSON envelope (an HTML error page, say) gives an
     * envelope without an Error, as a request that failed on the way does.
     */
    private ApiResponse<com.syderia.marathon.model.Error> getError(String err){
        ApiResponse<com.syderia.marathon.model.Error> apiError = null;
        try {
            apiError = gson.fromJson(err, getErrorType());
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
        return apiError != null ? apiError : new ApiResponse<com.syderia.marathon.model.Error>(false);
    }

}
