package com.yunos.cloudkit.django.exception;

/**
 * A Django client call could not be made: no token, or no server time.
 */
public class DjangoClientException extends Exception {
    public DjangoClientException(String msg) {
        super(msg);
    }
}
