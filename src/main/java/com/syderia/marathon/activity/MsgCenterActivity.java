/*
 * Builds a screen listing installed launcher apps whose package is in a fixed set, each with a
 * checkbox whose state is saved. initData starts a background scan of launcher activities. The
 * resulting list is marked against package names stored in the cache under "appdata" and handed to
 * MsgCenterAdapter, which writes checkbox changes back to that same key. On every resume the
 * screen also checks that the app may read notifications: through an accessibility service below
 * API 18, or through the notification listener setting from API 18 on. If it may not, it opens the
 * matching system settings page after a short delay.
 */
package com.syderia.marathon.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.syderia.aliwearapp.R;
import com.syderia.marathon.adapter.MsgCenterAdapter;
import com.syderia.marathon.model.AppInfo;
import com.syderia.marathon.utils.L;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import simplecache.ACache;

/**
 * 消息中心
 */
public class MsgCenterActivity extends BaseActivity {
	ListView listview;
	MsgCenterAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public int getLayoutID() {
		return R.layout.activity_msgcenter;
	}

	@Override
	public void initData() {
		getAllApps();
	}

	@Override
	protected void onResume() {
		super.onResume();
	    // Notification listener access exists only from API 18, so older systems fall back to the
	    // accessibility service check. Either check runs on every resume, so coming back from the
	    // settings page re-evaluates it. The 2000 ms delay lets the long toast show before the
	    // settings page covers it.
	    if (android.os.Build.VERSION.SDK_INT < 18) {
            if (!isAccessibilitySettingsOn()){
                showToast(getString(R.string.app_auxiliary_functions_not_opened), Toast.LENGTH_LONG);
                //延时进入设置页开启
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        openAccess();
                    }
                }, 2000);
            }
        }
	    else
	    {
	          if (!isNotificationSettingsOn())
	            {
	            	 showToast(getString(R.string.open_app_read_write_rule), Toast.LENGTH_LONG);
	                 //延时进入设置页开启
	                 new Handler().postDelayed(new Runnable(){
	                     public void run() {
	                         openNotification();
	                     }
	                 }, 2000);
	                 L.eLogOnFile("appdev","正在开启读取通知权限");

	            }else
	            {
	            	L.eLogOnFile("appdev","已经开启读取通知权限");
	            }	    }
	    
	}

	@Override
	public void initViews() {
		super.initViews();
		tools_bar.setVisibility(View.VISIBLE);
		setToolbar_title(getString(R.string.item_msg_center));
		listview = (ListView) findViewById(R.id.listview);
		adapter = new MsgCenterAdapter(this);
		listview.setAdapter(adapter);
	}

	@Override
	protected void initEvent() {
		super.initEvent();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * 得到全部应用要放在异步中加载
	 */
	private void getAllApps() {
		// The package manager query and icon loading run in doInBackground, off the main thread;
		// onPostExecute runs on the main thread, so only it touches the adapter.
		new AsyncTask<Void, Integer, ArrayList<AppInfo>>() {
			@Override
			protected ArrayList<AppInfo> doInBackground(Void... params) {
				PackageManager packageManager = getPackageManager();
				ArrayList<AppInfo> appInfos = new ArrayList<AppInfo>();
				// ACTION_MAIN with the launcher category matches the activities shown in the home
				// launcher, so an app with no launcher entry never appears in the list.
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory("android.intent.category.LAUNCHER");
				List<ResolveInfo> infos = packageManager.queryIntentActivities(
						intent, 0);
				for (ResolveInfo info : infos) {
					// 遍历每个ActivityInfo，获取包名，加载应用信息
					ActivityInfo ai = info.activityInfo;
					// 获取包信息
					ApplicationInfo appInfo = ai.applicationInfo;
					// Only packages accepted by isContain get an AppInfo, and icons and labels are
					// loaded only for those.
					if (isContain(appInfo.packageName)) {
						// 设置应用包名
						AppInfo myApp = new AppInfo();
						String packName = appInfo.packageName;
						myApp.setPackageName(packName);
						// 设置应用图标
						Drawable icon = appInfo.loadIcon(packageManager);
						myApp.setIcon(icon);

						// 设置应用名称
						String appName = appInfo.loadLabel(packageManager)
								.toString();
						myApp.setAppName(appName);
						// 没有重复包名的才加入
						if (!isListContanins(myApp, appInfos)) {
							// An app can expose several launcher activities, each returned as its
							// own ResolveInfo; the package-name check keeps one row per package,
							// e.g. two launcher entries from one package give a single row.
							appInfos.add(myApp);
						}
					}
				}
				return appInfos;
			}
			@Override
			protected void onPostExecute(ArrayList<AppInfo> result) {
				super.onPostExecute(result);
				// compare runs before setList so that rows are first drawn with the saved checkbox
				// states already applied.
				compare(result);
				adapter.setList(result);
				adapter.notifyDataSetChanged();
			}
			/**
			 * 列表中已有相同包名时返回true
			 * @param myApp
			 * @param appInfos
			 * @return
			 */
			private boolean isListContanins(AppInfo myApp,
					ArrayList<AppInfo> appInfos) {
				for (AppInfo appInfo : appInfos) {
					if (myApp.getPackageName().equals(appInfo.getPackageName())) {
						return true;
					}
				}
				return false;
			}
			
			/**
			 * 比较已有的应用是不是勾选上的
			 * @param result
			 */
			private void compare(ArrayList<AppInfo> result) {
				// Reads the array MsgCenterAdapter writes under "appdata"; a missing or empty
				// array leaves every notice flag as it was. Each app is compared with every stored
				// object, and a malformed entry is only logged and skipped. Example: stored
				// [{"packageName":"a"}] with apps a and b sets notice on a and leaves b alone.
				ACache aCache = marathonApplication.aCache;
				JSONArray ja = aCache.getAsJSONArray("appdata");
				if (ja!=null && ja.length()>0) {
					for (AppInfo appInfo : result) {
						for (int i = 0; i < ja.length(); i++) {
							try {
								String pkgName = ja.getJSONObject(i).getString("packageName");
								if (appInfo.getPackageName().equals(pkgName)) {
									appInfo.setNotice(true);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						}
					}
				}
				
		}.execute();
	}
	/**
	 * 哪些软件应该放在列表里面
	 * @return
	 */
	private boolean isContain(String packagename) {
		// Returns true only for an exact, case-sensitive match against the hard-coded package
		// names, or, on API 19 and above, for the package the system reports as the default SMS
		// app; a null name yields false.
		boolean flag = false;
		if (packagename != null) {
			//WhatsApp
			if (packagename.equals("com.whatsapp")) {
				flag = true;
			//skype
			}else if(packagename.equals("com.skype.rover")){
				flag = true;
			 //微博
			}else if(packagename.equals("com.sina.weibo")){
				flag = true;
			 //支付宝
			}else if(packagename.equals("com.eg.android.AlipayGphone")){
				flag = true;
		     //钉钉
			}else if(packagename.equals("com.alibaba.android.rimet")){
				flag = true;
				
			//微信
			}else if(packagename.equals("com.tencent.mm")){
				flag = true;
				
			 //QQ
			}else if(packagename.equals("com.tencent.mobileqq")){
				flag = true;
				
			//SMS (the default SMS app is known from API 19 on)
			}else if(Build.VERSION.SDK_INT >= 19 && packagename.equals(Telephony.Sms.getDefaultSmsPackage(this))){
				flag = true;
			}
		}
		return flag;
	}
	// To check if service is enabled
	public boolean isAccessibilitySettingsOn(){
	    int accessibilityEnabled = 0;
	    // Enabled services are stored as flattened "package/class" names, and this one is compared
	    // case-insensitively against each entry.
	    final String service = "com.syderia.aliwearapp/com.syderia.marathon.service.NotificationService";
	    boolean accessibilityFound = false;
	    try {
	        // If the setting is absent, SettingNotFoundException is caught and
	        // accessibilityEnabled stays 0, which takes the disabled branch below.
	        accessibilityEnabled = Settings.Secure.getInt(
         getContentResolver(), 
	                android.provider.Settings.Secure.ACCESSIBILITY_ENABLED);
	        System.out.println("accessibilityEnabled = " + accessibilityEnabled);
	    } catch (Settings.SettingNotFoundException e) {
	    	 System.out.println("Error finding setting, default accessibility to not found: " 
	                + e.getMessage());
	    }
	    TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

	    if (accessibilityEnabled == 1){
	    	System.out.println("***ACCESSIBILIY IS ENABLED*** -----------------");
	        String settingValue = Settings.Secure.getString(
	        getContentResolver(), 
	        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES); 
	        if (settingValue != null){
	            // ENABLED_ACCESSIBILITY_SERVICES joins its entries with ':', so the splitter walks
	            // them one at a time and returns as soon as this service is found.
	            mStringColonSplitter.setString(settingValue);
	            while (mStringColonSplitter.hasNext()){
	                String accessabilityService = mStringColonSplitter.next();
	                
	                System.out.println("-------------- > accessabilityService :: " + accessabilityService);
	                if ( accessabilityService.equalsIgnoreCase(service) ){
	                    System.out.println("We've found the correct setting - accessibility is switched on!");
	                    return true;
	                }
	            }
	        }
	    }
	    else{
	        System.out.println("***ACCESSIBILIY IS DISABLED***");
	    }
	    return accessibilityFound;
	}

	public boolean isNotificationSettingsOn() {
	    // Reads the colon-separated list of enabled notification listeners and returns true if any
	    // entry belongs to this app's package, whatever its class; e.g. "x.y/.Svc:p/.L" gives true
	    // when this package is "p". An empty or null setting, and entries that don't parse as
	    // component names, count as not granted.
	    String pkgName = getPackageName();
	    final String flat = Settings.Secure.getString(getContentResolver(),
	            "enabled_notification_listeners");
	    System.out.println("flat:"+flat);
	    if (!TextUtils.isEmpty(flat)) {
	        final String[] names = flat.split(":");
	        for (int i = 0; i < names.length; i++) {
	            final ComponentName cn = ComponentName.unflattenFromString(names[i]);
	            if (cn != null) {
	                if (TextUtils.equals(pkgName, cn.getPackageName())) {
	                    return true;
	                }
	            }
	        }
	    }
	    return false;
	   }
	public void openAccess(){
	    // Opens the system accessibility settings so the user can switch on the service that
	    // isAccessibilitySettingsOn looks for.
	    Intent settingsIntent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
	    startActivity(settingsIntent);
	}
	public void openNotification(){
	    // The action is passed as a literal string; it opens the notification access page whose
	    // result isNotificationSettingsOn reads.
	    Intent settingsIntent = new Intent( "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
	    startActivity(settingsIntent);
	}
	
}
