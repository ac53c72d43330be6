/*
 * Callback for cloud calls, giving the result string or a failure code.
 */
package com.yunos.cloudkit.api.callback;

public interface CallCloudCallback extends ResponseCode {
	public void onSuccess(String result);
	public void onFail(int responeCode);
}
