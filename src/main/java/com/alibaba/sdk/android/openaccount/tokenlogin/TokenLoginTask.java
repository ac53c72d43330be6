/*
 * Runs a TokenLoginRunnable as an InitWaitTask under the name "api_openaccount_tokenLogin", with
 * the same callback used for success and failure.
 */
package com.alibaba.sdk.android.openaccount.tokenlogin;

import android.app.Activity;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.openaccount.callback.LoginCallback;
import com.alibaba.sdk.android.task.InitWaitTask;
import com.alibaba.sdk.android.util.CommonUtils;

public final class TokenLoginTask extends InitWaitTask {
    public TokenLoginTask(Activity activity, String token, LoginCallback loginCallback) {
        super(activity, loginCallback, new TokenLoginRunnable(activity, token, loginCallback),
                "api_openaccount_tokenLogin");
    }

    @Override
    protected final void doWhenException(final Throwable throwable) {
        CommonUtils.onFailure(failureCallback, ResultCode.SYSTEM_EXCEPTION);
    }
}
