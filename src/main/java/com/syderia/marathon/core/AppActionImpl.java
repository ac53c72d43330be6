/*
 * Adapts the Api calls to listener-based actions for UI code. The three reads run the blocking Api
 * call on an AsyncTask background thread and judge the returned envelope in onPostExecute, so
 * their listeners fire on the main thread. The two SIM actions ride on HttpEngine's queued call
 * and only unwrap the envelope, so their listeners fire on OkHttp's worker thread. Each instance
 * creates its own ApiImpl.
 */
package com.syderia.marathon.core;

import android.os.AsyncTask;

import com.syderia.marathon.api.Api;
import com.syderia.marathon.api.ApiCallbackListener;
import com.syderia.marathon.api.ApiImpl;
import com.syderia.marathon.api.ApiResponse;
import com.syderia.marathon.model.Error;
import com.syderia.marathon.model.Sport;
import com.syderia.marathon.model.apimodel.ActivceSim;
import com.syderia.marathon.model.apimodel.PhoneInfo;
import com.syderia.marathon.model.apimodel.SportItem;
import com.syderia.marathon.model.apimodel.UserAnalysis;

import java.util.List;

public class AppActionImpl implements AppAction {

    private Api api;

    public AppActionImpl(){
        api = new ApiImpl();
    }

    @Override
    public void getSportHistoryRecord(final String user_id, final int page, final ActionCallbackListener<List<Sport>, Error> actionCallbackListener) {
        // A new AsyncTask is needed per call because each task can be executed only once.
        new AsyncTask<Void, Void, ApiResponse>(){

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(ApiResponse listHistoryResponse) {
                super.onPostExecute(listHistoryResponse);
                // A null result means failure with no Error: the IOException fallback, an error
                // body without one, or a success envelope lacking its payload. With a result,
                // isSuccess picks the branch. False means HttpEngine.get parsed an error-status
                // body, so the result is an Error.
                if(listHistoryResponse.getResult() != null){
                    if(listHistoryResponse.isSuccess()){
                        List<Sport> list = (List<Sport>) listHistoryResponse.getResult();
                        actionCallbackListener.onSuccess(list);
                    }else {
                        Error error = (Error) listHistoryResponse.getResult();
                        actionCallbackListener.onFalure(error);
                    }
                }else {
                    actionCallbackListener.onFalure(null);
                }
            }

            @Override
            protected ApiResponse doInBackground(Void... params) {
                // Runs on the background thread, where the blocking network call is allowed.
                return api.getSportHistoryRecord(user_id, page);
            }
        }.execute();
    }

    @Override
    public void getSportItemTrack(final String user_id, final String sport_key, final ActionCallbackListener<SportItem, Error> actionCallbackListener) {
        new AsyncTask<Void, Void, ApiResponse>(){

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(ApiResponse response) {
                super.onPostExecute(response);
                // Same rules as the history call: a null result means onFalure(null), otherwise
                // isSuccess chooses between the SportItem payload and an Error.
                if(response.getResult() != null){
                    if(response.isSuccess()){
                        SportItem sportItem = (SportItem) response.getResult();
                        actionCallbackListener.onSuccess(sportItem);
                    }else {
                        Error error = (Error) response.getResult();
                        actionCallbackListener.onFalure(error);
                    }
                }else {
                    actionCallbackListener.onFalure(null);
                }
            }

            @Override
            protected ApiResponse doInBackground(Void... params) {
                return api.getSportItemTrack(user_id, sport_key);
            }
        }.execute();
    }

    @Override
    public void getUserAnalysisData(final String user_id, final ActionCallbackListener<UserAnalysis, Error> actionCallbackListener) {
        new AsyncTask<Void, Void, ApiResponse>(){

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(ApiResponse response) {
                super.onPostExecute(response);
                // Same decision again for UserAnalysis. For example, a connection timeout gives
                // ApiResponse(false) with no result, so the listener gets onFalure(null).
                if(response.getResult() != null){
                    if(response.isSuccess()){
                        UserAnalysis userAnalysis = (UserAnalysis) response.getResult();
                        actionCallbackListener.onSuccess(userAnalysis);
                    }else {
                        Error error = (Error) response.getResult();
                        actionCallbackListener.onFalure(error);
                    }
                }else {
                    actionCallbackListener.onFalure(null);
                }
            }

            @Override
            protected ApiResponse doInBackground(Void... params) {
                return api.getUserAnalysisData(user_id);
            }
        }.execute();
    }

    @Override
    public void activeSim(String iccid, String cert_num, String cert_addr, String cert_name, final ActionCallbackListener<ActivceSim, Error> apiCallbackListener) {
        // No AsyncTask here, since HttpEngine.post is already asynchronous. Success is decided by
        // HTTP status alone, so onSuccess receives the result even when the envelope's success
        // flag is false, and that result may be null. Any UI work in the listener must be moved to
        // the main thread.
        api.activeSim(iccid, cert_num, cert_addr, cert_name, new ApiCallbackListener<ApiResponse<ActivceSim>>() {
            @Override
            public void onSuccess(ApiResponse<ActivceSim> data) {
                apiCallbackListener.onSuccess(data.getResult());
            }

            @Override
            public void onFalure(Error error) {
                apiCallbackListener.onFalure(error);
            }
        });
    }

    @Override
    public void getPhoneNumber(String iccid, String imei, final ActionCallbackListener<PhoneInfo, Error> apiCallbackListener) {
            // Same unwrapping as activeSim, with PhoneInfo as the payload.
            api.getPhoneNumber(iccid, imei, new ApiCallbackListener<ApiResponse<PhoneInfo>>() {
                @Override
                public void onSuccess(ApiResponse<PhoneInfo> data) {
                    apiCallbackListener.onSuccess(data.getResult());
                }

                @Override
                public void onFalure(Error error) {
                    apiCallbackListener.onFalure(error);
                }
            });
    }
}
