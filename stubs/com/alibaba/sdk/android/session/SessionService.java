// Stand-in for the Alibaba SDK (sign-in, RPC, plugins): only the members the app calls.
package com.alibaba.sdk.android.session;

import com.alibaba.sdk.android.model.Result;

import standin.signin.SignIn;

public class SessionService {
    private final SignIn mAccount;

    public SessionService(SignIn account) {
        mAccount = account;
    }

    public Result<String> getSId() {
        return new Result<String>(Result.SUCCESS, mAccount.sid());
    }

    public Result<String> refreshSId() {
        return new Result<String>(Result.SUCCESS, mAccount.refreshSid());
    }
}
