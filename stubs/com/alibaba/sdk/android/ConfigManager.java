// Stand-in for the Alibaba SDK (sign-in, RPC, plugins): only the members the app calls.
package com.alibaba.sdk.android;

public class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();
    private Environment mEnvironment = Environment.ONLINE;

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public void setEnvironment(Environment environment) {
        mEnvironment = environment;
    }
}
