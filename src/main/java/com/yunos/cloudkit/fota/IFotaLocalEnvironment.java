package com.yunos.cloudkit.fota;

/**
 * What the update service needs to know of the phone it runs on.
 */
public interface IFotaLocalEnvironment {

    String getSystemProperty(String key, String defValue);
}
