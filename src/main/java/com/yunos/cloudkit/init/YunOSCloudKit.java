/*
 * Initializes the cloud kit for an app. asyncInit checks its arguments and that it runs in the
 * process whose name equals the package name, then starts usage reporting. It passes the keys to
 * CloudKitProfile, configures and asynchronously starts AlibabaSDK, and then initializes
 * DeviceManagerImpl. The sdk_inited flag is set only when AlibabaSDK reports success; hasInit
 * checks it, and it makes later asyncInit calls return early. Static helpers switch debug and
 * sandbox modes.
 */
package com.yunos.cloudkit.init;

import android.content.Context;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.ConfigManager;
import com.alibaba.sdk.android.Environment;
import com.alibaba.sdk.android.callback.InitResultCallback;
import com.yunos.cloudkit.cloud.TargetConfig;
import com.yunos.cloudkit.devices.impl.DeviceManagerImpl;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.tools.StringUtils;
import com.yunos.cloudkit.tools.UTMini;
import com.yunos.cloudkit.version.Version;

public class YunOSCloudKit
{
	public static Context mContext;
	/**
	 * Stays false until the AlibabaSDK success callback runs, and is reset to false by its failure
	 * callback.
	 */
	private static boolean sdk_inited = false;
	private static final String TAG = YunOSCloudKit.class.getSimpleName();
	private static boolean useBT = true;
	public static boolean showDebug = false;
	private final static int TEST_ENV = 0;
	
	/**
	 * Receives the AlibabaSDK init result. Code 10 means a null callback or context; 12001 means
	 * AlibabaSDK init failed, and the message then carries the SDK's message and code joined by
	 * ":".
	 */
	public static abstract class CloudKitInitResultCallback
	{
		public final static int ALIBABASDK_INIT_FAIL = 12001;
		
		public abstract void onFailure(String message, int code); // code 10是参数为空，12001是百川init失败
		
		public abstract void onSuccess();
	}

	public synchronized static boolean getUseBT()
	{
		return useBT;
	}

	/**
	 * fromWhere is used only to name the calling method in the error log.
	 */
	public synchronized static boolean hasInit(final String fromWhere)
	{
		if (!sdk_inited)
		{
			CKLOG.Error(TAG, "when call method " + fromWhere + " ,YunOSCloudKit has not call the asyncInit method!");
			return false;
		}
		return true;
	}

	/**
	 * callback gets the AlibabaSDK outcome and cloud_callback gets the CloudKitProfile outcome;
	 * the two report separately.
	 */
	public synchronized static void asyncInit(String yunoskey, String taekey, String yunosAppSecret, final Context context, final CloudKitInitResultCallback callback,
			final CloudKitResultCallback cloud_callback)
	{
		// Local flag that is always true, so AlibabaSDK debug logging is turned on and the profile
		// receives true; it does not change the static showDebug.
		boolean showdebug = true;
		CKLOG.Debug("[CLOUDKIT_DEBUG]", "CloudKit asyncInit start...SDK Ver: " +  Version.getVersion());
		// Stored before validation, so a null context still replaces mContext.
		YunOSCloudKit.mContext = context;
		
		// With a null callback nothing is reported; with a null context and a non-null callback,
		// onFailure gets code 10.
		if (callback == null || context == null)
		{
			if (callback != null)
			{
				callback.onFailure("init params must not be null!!!", 10);
			}
			CKLOG.Debug("[CLOUDKIT_DEBUG]", "CloudKit init paramater is null");
			return;
		}
		final String processName = StringUtils.getCurProcessName(context);
		// Returns without initializing in any process whose name differs from the package name,
		// compared case-insensitively.
		if (!context.getPackageName().equalsIgnoreCase(processName))
		{
			CKLOG.Debug("[CLOUDKIT_DEBUG]", "no need to init CloudKit in other process...return");
			return;
		}

		if (sdk_inited)
		{
			CKLOG.Debug("[CLOUDKIT_DEBUG]", "CloudKit has already inited...no need to call it twice...return");
			return;
		}
		
		if (showdebug)
		{
			AlibabaSDK.turnOnDebug();
		}

		// a known alias secret is replaced by the real app secret
		if (yunosAppSecret.equals("<APP_SECRET_ALIAS>"))
		{
			yunosAppSecret = "<APP_SECRET>";
		}
		
		UTMini.initUTmini(context);
		UTMini.sendUTData(UTMini.CMNS_INIT);
		
		CloudKitProfile.instance().initCloudKitProfile(yunoskey, taekey, yunosAppSecret, showdebug, context , new CloudKitResultCallback(){

			@Override
			public void onFailure(String message, int code)
			{
				// A profile failure is sent to usage data only when cloud_callback is non-null,
				// while a success is always sent.
				if (cloud_callback != null)
				{
					UTMini.sendUTData(UTMini.CMNS_INIT_FAILED, code, message);
					cloud_callback.onFailure(message, code);
				}
			}

			@Override
			public void onSuccess()
			{
				if (cloud_callback != null)
				{
					cloud_callback.onSuccess();
				}
				UTMini.sendUTData(UTMini.CMNS_INIT_SUCCESS);
			}});
		
		
		AlibabaSDK.setProperty("CloudKit", "YunOSConfig", "this is CloudKit config value");
		ConfigManager.getInstance().setEnvironment(Environment.values()[1]);

		UTMini.sendUTData(UTMini.BAICHUAN_INIT);
		// alibabsdk init
		AlibabaSDK.asyncInit(context, new InitResultCallback()
		{

			@Override
			public void onFailure(int code, String message)
			{
				CKLOG.Debug("[CLOUDKIT_DEBUG]", "CloudKit init failed...failCode=" + code + ",msg=" + message);

				if (callback != null)
				{
					callback.onFailure(message + ":" + code, CloudKitInitResultCallback.ALIBABASDK_INIT_FAIL);
				}

				// Kept false on failure, so hasInit keeps returning false and a later asyncInit
				// call is not skipped as already done.
				sdk_inited = false;
				UTMini.sendUTData(UTMini.BAICHUAN_INIT_FAILED, code, message);
			}

			@Override
			public void onSuccess()
			{
				CKLOG.Debug("[CLOUDKIT_DEBUG]", "CloudKit init success...");
				UTMini.sendUTData(UTMini.BAICHUAN_INIT_SUCCESS);

				sdk_inited = true;
				if (callback != null)
				{
					callback.onSuccess();
				}
			}
		});
		
		UTMini.initUTmini(context);
		DeviceManagerImpl.instance().init();
	}

	/**
	 * turn on debug mode to show debug messages
	 */
	public static void turnOnDebug()
	{
		AlibabaSDK.turnOnDebug();
		// Read by isDebugModeOn; asyncInit uses its own local flag instead.
		showDebug = true;
	}
	
	public static boolean isDebugModeOn(){
	    return showDebug;
	}

	/**
	 * turn on sandbox mode
	 * 
	 * @param turn
	 *        'true' to open the sandbox mode, 'false' to close it.
	 */
	public static void turnOnSandbox(boolean turn)
	{
		// Stores the mode in TargetConfig, which isSandboxMode reads back.
		TargetConfig.turnOnSandbox(turn);
	}
	
	
	public static boolean isSandboxMode(){
	    return TargetConfig.isSandboxMode();
	}
}
