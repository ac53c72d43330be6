// Stand-in for the Alibaba SDK (sign-in, RPC, plugins): only the members the app calls.
package com.alibaba.sdk.android.plugin;

public class PluginContext {
    private final PluginConfigurations mConfigurations;

    public PluginContext(PluginConfigurations configurations) {
        mConfigurations = configurations;
    }

    public PluginConfigurations getPluginConfigurations() {
        return mConfigurations;
    }
}
