// Stand-in for the Alibaba SDK (sign-in, RPC, plugins): only the members the app calls.
package com.alibaba.sdk.android.openaccount.model;

import com.alibaba.sdk.android.session.model.Session;
import com.alibaba.sdk.android.session.model.User;

public class OpenAccountSession extends Session {
    public OpenAccountSession(String userId, long loginTime, User user, String authorizationCode) {
        super(userId, loginTime, user, authorizationCode);
    }
}
