// Stand-in for the Alibaba SDK (sign-in, RPC, plugins): only the members the app calls.
package com.alibaba.sdk.android.registry;

public interface ServiceRegistration {
    void unregister();
}
