// Stand-in for the Alibaba SDK (sign-in, RPC, plugins): only the members the app calls.
package com.alibaba.sdk.android.plugin;

import com.alibaba.sdk.android.message.Message;

public class PluginLifecycleException extends Exception {
    public final Message message;

    public PluginLifecycleException(Message message) {
        super(String.valueOf(message));
        this.message = message;
    }
}
