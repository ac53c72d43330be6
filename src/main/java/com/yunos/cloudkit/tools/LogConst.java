/*
 * Holds a shared debug log tag string.
 */
package com.yunos.cloudkit.tools;

public class LogConst {
    public static final String TAG_CLOUDKIT = "[CLOUDKIT_DEBUG]";
}
