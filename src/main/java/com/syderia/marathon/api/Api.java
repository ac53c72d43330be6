/*
 * Declares the server calls. The four sport and analysis reads block until the reply arrives and
 * return its envelope. The two SIM calls return at once and report through a listener.
 */
package com.syderia.marathon.api;

import com.syderia.marathon.model.apimodel.ActivceSim;
import com.syderia.marathon.model.apimodel.PhoneInfo;

public interface Api {
     ApiResponse getSportHistoryRecord(String userid, int page);
     ApiResponse getSportItemTrack(String user_id, String sport_key);
     ApiResponse getPerKmData(String user_id, String sport_key);
     ApiResponse getUserAnalysisData(String user_id);
     void getPhoneNumber(String iccid, String imei, ApiCallbackListener<ApiResponse<PhoneInfo>> apiCallbackListener);
     void activeSim(String iccid, String cert_num, String cert_addr, String cert_name, ApiCallbackListener<ApiResponse<ActivceSim>> apiCallbackListener);
}
