/*
 * Declares the operations that UI code calls. Each listener gets the unwrapped payload or an Error
 * rather than the ApiResponse envelope.
 */
package com.syderia.marathon.core;

import com.syderia.marathon.model.Error;
import com.syderia.marathon.model.Sport;
import com.syderia.marathon.model.apimodel.ActivceSim;
import com.syderia.marathon.model.apimodel.PhoneInfo;
import com.syderia.marathon.model.apimodel.SportItem;
import com.syderia.marathon.model.apimodel.UserAnalysis;

import java.util.List;

/**
 * No method returns a value, so success and failure alike reach the caller only through the
 * listener passed in.
 */
public interface AppAction {
    void getSportHistoryRecord(String user_id, int page, ActionCallbackListener<List<Sport>, Error> actionCallbackListener);
    void getSportItemTrack(String user_id, String sport_key, ActionCallbackListener<SportItem, Error> actionCallbackListener);
    void getUserAnalysisData(String user_id, ActionCallbackListener<UserAnalysis, Error> actionCallbackListener);
    void activeSim(String iccid, String cert_num, String cert_addr, String cert_name, ActionCallbackListener<ActivceSim, Error> apiCallbackListener);
    void getPhoneNumber(String iccid, String imei, ActionCallbackListener<PhoneInfo, Error> apiCallbackListener);
}
