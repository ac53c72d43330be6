// Stand-in for the Alibaba SDK (sign-in, RPC, plugins): only the members the app calls.
package com.alibaba.sdk.android.task;

import android.app.Activity;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.callback.FailureCallback;

/**
 * Runs an SDK call once the SDK has finished its init (waiting at most 10 s); a throw from the call,
 * or an init that never comes, goes to doWhenException.
 */
public class InitWaitTask implements Runnable {
    protected FailureCallback failureCallback;
    private final Runnable mCall;

    public InitWaitTask(Activity activity, FailureCallback failureCallback, Runnable call, String apiName) {
        this.failureCallback = failureCallback;
        this.mCall = call;
    }

    @Override
    public void run() {
        try {
            if (!AlibabaSDK.awaitInit(10000)) {
                throw new IllegalStateException("AlibabaSDK not inited");
            }
            mCall.run();
        } catch (Throwable t) {
            doWhenException(t);
        }
    }

    protected void doWhenException(Throwable throwable) {
    }
}
