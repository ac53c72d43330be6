package com.yunos.cloudkit.init;

import android.content.Context;

import com.yunos.cloudkit.api.callback.RemoteInitCallback;
import com.yunos.cloudkit.cmns.CmnsProxy;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;

/**
 * The SDK's settings for this app: its keys and context, the API version, and the phone's ids on
 * the push channel (CMNS). The kp the cloud issues at sign-in is kept here and handed to the push
 * channel.
 */
public class CloudKitProfile {
    private static final String TAG = "CloudKitProfile";
    private static final String API_VERSION = "1.0";
    private static final String CARD_TARGET = "yunos.idc.lifecard.sync";

    private static CloudKitProfile sInstance = null;

    private Context mContext = null;
    private String mYunOSAppKey = null;
    private String mBaichuanAppKey = null;

    private CloudKitProfile() {
    }

    public static synchronized CloudKitProfile instance() {
        if (sInstance == null) {
            sInstance = new CloudKitProfile();
        }
        return sInstance;
    }

    /**
     * Keeps the keys and the context, then starts the push channel; cb hears whether it connects.
     */
    public void initCloudKitProfile(String yunosKey, String taeKey, String appSecret, boolean debug,
            Context ctx, final CloudKitResultCallback cb) {
        mContext = ctx.getApplicationContext();
        mYunOSAppKey = yunosKey;
        mBaichuanAppKey = taeKey;
        CKLOG.Debug(TAG, "initCloudKitProfile, debug=" + debug);

        CmnsProxy.instance().setInitListener(new RemoteInitCallback() {
            @Override
            public void onSuccess() {
                cb.onSuccess();
            }

            @Override
            public void onFail() {
                cb.onFailure("fail to connect cmns", -11);
            }
        });
        CmnsProxy.instance().init(yunosKey, appSecret, taeKey, ctx);
        CmnsProxy.instance().setAccountInfo(SharedPreferencesUtil.getKp());
    }

    public Context getContext() {
        return mContext;
    }

    public String getVersion() {
        return API_VERSION;
    }

    public String getYunOSAppKey() {
        return mYunOSAppKey;
    }

    public String getBaichuanAppKey() {
        return mBaichuanAppKey;
    }

    public String getDeviceId() {
        return CmnsProxy.instance().getDeviceId();
    }

    public static String getAppDeviceToken() {
        return CmnsProxy.instance().getAppDeviceToken();
    }

    public void setKp(String kp) {
        SharedPreferencesUtil.setKp(kp);
        CmnsProxy.instance().setAccountInfo(kp);
    }

    public static String getKp() {
        return SharedPreferencesUtil.getKp();
    }

    /**
     * The RPC target of the life-card sync.
     */
    public String getCardVersion() {
        return CARD_TARGET;
    }
}
