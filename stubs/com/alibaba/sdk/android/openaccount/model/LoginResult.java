// Stand-in for the Alibaba SDK (sign-in, RPC, plugins): only the members the app calls.
package com.alibaba.sdk.android.openaccount.model;

public class LoginResult {
    public Object loginSuccessResult;
}
