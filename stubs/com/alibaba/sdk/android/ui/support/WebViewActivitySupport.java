// Stand-in for the Alibaba SDK (sign-in, RPC, plugins): only the members the app calls.
package com.alibaba.sdk.android.ui.support;

import java.util.HashMap;
import java.util.Map;

import standin.signin.SignIn;

/** The web session's cookies: the signed-in session id. */
public class WebViewActivitySupport {
    private static final WebViewActivitySupport INSTANCE = new WebViewActivitySupport();

    public static WebViewActivitySupport getInstance() {
        return INSTANCE;
    }

    public Map<String, String[]> getCookies() {
        Map<String, String[]> cookies = new HashMap<String, String[]>();
        if (SignIn.TAOBAO.sid() != null) {
            cookies.put("http://127.0.0.1", new String[] {"sid=" + SignIn.TAOBAO.sid()});
        }
        return cookies;
    }
}
