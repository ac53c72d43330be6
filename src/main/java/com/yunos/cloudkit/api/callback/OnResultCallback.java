/*
 * Reports the outcome of one request as a single int code.
 */
package com.yunos.cloudkit.api.callback;

public interface OnResultCallback extends ResponseCode {
    public void onResult(int responseCode);
}
