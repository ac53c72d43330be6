/*
 * Builds the cloud RPC target names from fixed base names. Each name gets the sandbox prefix while
 * one process-wide static flag is on.
 */
package com.yunos.cloudkit.cloud;

/**
 * RPC target names of the cloud. Sandbox mode puts every name in the sandbox namespace.
 */
public class TargetConfig {
    private static final String SANDBOX_PREFIX = "sandbox.";
    /**
     * Static and read on every lookup, so turning it on or off changes the names of all later
     * lookups, not names already fetched.
     */
    private static boolean sSandbox = false;

    public static void turnOnSandbox(boolean turn) {
        sSandbox = turn;
    }

    public static boolean isSandboxMode() {
        return sSandbox;
    }

    private static String name(String target) {
        // For example, yunos.idc.handler becomes sandbox.yunos.idc.handler while sandbox mode is
        // on.
        return sSandbox ? SANDBOX_PREFIX + target : target;
    }

    public static String getTargetName_handler() {
        return name("yunos.idc.handler");
    }

    public static String getTargetName_user() {
        return name("yunos.idc.user.bind");
    }

    public static String getTargetName_device() {
        return name("yunos.idc.device.bind");
    }

    public static String getTargetName_userbind() {
        return name("yunos.idc.userbind.devices");
    }

    public static String getTargetName_upload() {
        return name("yunos.idc.upload.get");
    }

    public static String getTargetName_device_get() {
        return name("yunos.idc.device.get");
    }
}
