// Stand-in for the Alibaba SDK (sign-in, RPC, plugins): only the members the app calls.
package com.alibaba.sdk.android.message;

public class Message {
    public final int code;

    private Message(int code) {
        this.code = code;
    }

    public static Message create(int code) {
        return new Message(code);
    }

    @Override
    public String toString() {
        return "Message(" + code + ")";
    }
}
