// Stand-in for the Alibaba SDK (sign-in, RPC, plugins): only the members the app calls.
package com.alibaba.sdk.android.openaccount.util;

import org.json.JSONException;
import org.json.JSONObject;

import standin.signin.SignIn;

public class RpcUtils {
    /**
     * Calls an open-account API with one parameter. "openaccountloginbytoken" signs the account in
     * when the "token" parameter is the account's token: code 1 with the login data, else code 2.
     */
    public static Object pureInvoke(String key, Object value, String api) {
        try {
            if ("openaccountloginbytoken".equals(api) && "token".equals(key)
                    && SignIn.OPEN.loginByToken(String.valueOf(value))) {
                return new JSONObject().put("code", 1).put("data", new JSONObject().put("loginSuccessResult",
                        new JSONObject().put("sid", SignIn.OPEN.sid()).put("userId", SignIn.setting("user.id"))))
                        .toString();
            }
            return new JSONObject().put("code", 2).put("message", "invalid " + key).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
