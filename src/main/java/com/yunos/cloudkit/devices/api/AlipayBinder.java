package com.yunos.cloudkit.devices.api;

import android.app.Activity;

import com.yunos.cloudkit.api.callback.OnResultCallback;

/**
 * Binds the Alipay account of the phone to the watch: the watch is asked first, then the Alipay
 * bind page opens.
 */
public interface AlipayBinder {
    void bindAlipay(Activity activity, OnResultCallback callback);

    /**
     * 0 when a usable Alipay is installed, 210001 when none is, 210002 when it is too old.
     */
    int GetAlipayState();
}
