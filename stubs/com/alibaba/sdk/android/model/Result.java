// Stand-in for the Alibaba SDK (sign-in, RPC, plugins): only the members the app calls.
package com.alibaba.sdk.android.model;

public class Result<T> {
    public static final int SUCCESS = 1;

    public int code;
    public T data;

    public Result(int code, T data) {
        this.code = code;
        this.data = data;
    }

    public boolean isSuccess() {
        return code == SUCCESS;
    }
}
