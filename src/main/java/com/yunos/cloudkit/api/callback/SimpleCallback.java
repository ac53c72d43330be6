/*
 * Reports a request's result as data text or a failure message.
 */
package com.yunos.cloudkit.api.callback;

public interface SimpleCallback {
    public void onSuccess(String data);

    public void onFail(String msg);
}
