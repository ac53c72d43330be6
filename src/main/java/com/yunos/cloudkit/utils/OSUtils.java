/*
 * Reports the OS as "yunos" when a TYIDManager class can be loaded by name, otherwise "android".
 */
package com.yunos.cloudkit.utils;

public class OSUtils {


    public static boolean isYunOS() {
        try {
            Class<?> cls = Class.forName("com.aliyun.ams.tyid.TYIDManager");
            if (cls != null) {
                return true;
            }
        }catch (ClassNotFoundException e){
        }
        return false;
    }


    public static String getOsTypeString() {
        return isYunOS() ? "yunos" : "android";
    }

}
