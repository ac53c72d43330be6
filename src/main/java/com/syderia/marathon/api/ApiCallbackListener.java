/*
 * Receives the outcome of an async call; onFalure may get a null Error.
 */
package com.syderia.marathon.api;

import com.syderia.marathon.model.Error;

public interface ApiCallbackListener<T> {
    void onSuccess(T data);
    void onFalure(Error error);
}
