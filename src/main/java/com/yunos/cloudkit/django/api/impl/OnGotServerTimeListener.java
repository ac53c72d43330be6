package com.yunos.cloudkit.django.api.impl;

/**
 * Told the server's time in milliseconds when it has been read.
 */
public interface OnGotServerTimeListener {
    void onGotServerTime(long serverTime);
}
