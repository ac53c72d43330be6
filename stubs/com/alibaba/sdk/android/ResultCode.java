// Stand-in for the Alibaba SDK (sign-in, RPC, plugins): only the members the app calls.
package com.alibaba.sdk.android;

public class ResultCode {
    public static final ResultCode SYSTEM_EXCEPTION = new ResultCode(10010, "system exception");

    public final int code;
    public final String message;

    public ResultCode(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
