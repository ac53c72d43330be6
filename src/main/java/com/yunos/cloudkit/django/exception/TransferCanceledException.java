package com.yunos.cloudkit.django.exception;

import java.io.IOException;

/**
 * A transfer stopped because its thread was interrupted.
 */
public class TransferCanceledException extends IOException {
    public TransferCanceledException() {
        super("transfer canceled");
    }
}
