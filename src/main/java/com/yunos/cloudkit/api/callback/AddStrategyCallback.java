/*
 * Result of creating a strategy: its new id, or a failure code.
 */
package com.yunos.cloudkit.api.callback;

public interface AddStrategyCallback extends ResponseCode {
    public void onSuccess(int id);

    public void onFail(int responseCode);
}
