// Stand-in for the Alibaba SDK (sign-in, RPC, plugins): only the members the app calls.
package com.alibaba.sdk.android.openaccount.util;

import com.alibaba.sdk.android.model.Result;
import com.alibaba.sdk.android.openaccount.model.LoginResult;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenAccountUtils {
    /** Reads an RPC answer {"code":..,"data":{"loginSuccessResult":{..}}}. */
    public static Result<LoginResult> toLoginResult(Object response) {
        try {
            JSONObject obj = new JSONObject(String.valueOf(response));
            LoginResult data = new LoginResult();
            JSONObject d = obj.optJSONObject("data");
            data.loginSuccessResult = d != null ? d.optJSONObject("loginSuccessResult") : null;
            return new Result<LoginResult>(obj.optInt("code"), data);
        } catch (JSONException e) {
            return new Result<LoginResult>(0, new LoginResult());
        }
    }

    /** The session data (sid, user id) of a login answer. */
    public static Object changeToLoginResultData(Object loginSuccessResult) {
        return loginSuccessResult;
    }
}
