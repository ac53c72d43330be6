package com.yunos.cloudkit.django.io;

/**
 * Told the number of bytes transferred so far.
 */
public interface TransferredListener {
    void onTransferred(long completedBytes);
}
