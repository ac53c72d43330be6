/*
 * Reports an upload's send result: an int code or error text.
 */
package com.yunos.cloudkit.api.callback;

public interface UploadCloudDataCallback {
    public void onSendSuccess(int code);

    public void onSendError(String error);
}
