package com.yunos.cloudkit.tools;

import android.content.Context;

import com.ut.mini.IUTRequestAuthentication;

/**
 * Request signing of the UT hits for the SDK's UT app key.
 */
public class AdvancedUTSecuritySDKRequestAuthentication implements IUTRequestAuthentication {
    public AdvancedUTSecuritySDKRequestAuthentication(String appKey, Context context) {
    }
}
