// Stand-in for the Alibaba SDK (sign-in, RPC, plugins): only the members the app calls.
package com.alibaba.sdk.android;

public enum Environment {
    TEST, ONLINE, SANDBOX
}
