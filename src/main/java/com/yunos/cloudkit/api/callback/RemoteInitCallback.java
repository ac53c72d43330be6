/*
 * Callback reporting remote initialisation success or failure, with no details.
 */
package com.yunos.cloudkit.api.callback;

public interface RemoteInitCallback extends ResponseCode {
	
	public void onSuccess();
	
	public void onFail();
}
