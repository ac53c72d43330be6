/*
 * Receives the payload of an action, or its error, which may be null.
 */
package com.syderia.marathon.core;

public interface ActionCallbackListener<T, E> {
    public void onSuccess(T data);
    public void onFalure(E error);
}
