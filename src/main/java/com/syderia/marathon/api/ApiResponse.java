/*
 * Server JSON envelope, filled by Gson; result holds the payload, or an Error after an error
 * status.
 */
package com.syderia.marathon.api;

public class ApiResponse<T> {
    private boolean success;
    private T result;

    public T getResult() {
        return result;
    }

    public ApiResponse(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
