package com.yunos.cloudkit.protocol;

/**
 * Values of the mobile OS field sent to the cloud.
 */
public class JsonProtocolConstant {
    public static final String JSON_YUNOS = "yunos";
    public static final String JSON_ANDROID = "android";
}
