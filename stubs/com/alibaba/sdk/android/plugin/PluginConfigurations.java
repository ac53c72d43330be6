// Stand-in for the Alibaba SDK (sign-in, RPC, plugins): only the members the app calls.
package com.alibaba.sdk.android.plugin;

import java.util.Map;

public class PluginConfigurations {
    private final Map<String, String> mValues;

    public PluginConfigurations(Map<String, String> values) {
        mValues = values;
    }

    public String getStringValue(String key) {
        return mValues.get(key);
    }
}
