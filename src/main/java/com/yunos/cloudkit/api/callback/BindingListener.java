package com.yunos.cloudkit.api.callback;

/**
 * Implementers also inherit ResponseCode's members. The codes below are distinct from each other.
 */
public interface BindingListener extends ResponseCode {
	
	public static final int FAIL_UNBIND_OTHER = 28;	// unbind user fail, other reason
	public static final int FAIL_UNBIND_DEV_BT = 29;	// unbind user, bt device fail.
	
	public static final int FAIL_UNBIND_DEV_BT_NOT_BINDED = 24; //dev not bind.
	
	public static final int FAIL_BIND_DEV_TO_CLOUD = 32; 	//bind dev cloud fail.
	public static final int FAIL_BIND_BT_DEV = 33; 		//bind bt dev fail.
	public static final int FAIL_BIND_USER_TO_CLOUD = 34; 	//bind user to cloud fail.
	public static final int FAIL_BIND_CMNS = 36;			//cmns not connect.
	public static final int FAIL_UNBIND_USER_TO_CLOUD = 37; //unbind user to cloud fail.

	
	/**
	 * Receives one of the codes here or an inherited one.
	 */
	public void onSuccess(int responeCode);
	public void onFail(int responeCode);
}
