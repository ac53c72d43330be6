package com.yunos.cloudkit.init;

/**
 * Result of the push channel (CMNS) initialisation started by CloudKitProfile.
 */
public interface CloudKitResultCallback {
    public void onFailure(String message, int code);

    public void onSuccess();
}
