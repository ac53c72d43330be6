/*
 * Hosts the three tab fragments once a device is bound: on creation it runs the update check and,
 * through getDeviceExtreInfoFromServer, makes sure the shared user has an sn before the home
 * fragment is told to load. The home fragment is added in initViews and stays added; the device
 * and me fragments are created the first time their tab is picked. Every tab switch hides every
 * existing fragment before showing the chosen one, and handler delivers the load request to the
 * home fragment on the main thread.
 */
package com.syderia.marathon.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.syderia.marathon.fragment.DeviceFragment;
import com.syderia.marathon.fragment.HomePageFragment;
import com.syderia.marathon.fragment.MeFragment;
import com.syderia.marathon.utils.Const;
import com.syderia.marathon.utils.ImageUtils;
import com.syderia.marathon.utils.LogUtils;
import com.syderia.mylibrary.widget.MyTabWidget;
import com.umeng.update.UmengUpdateAgent;
import com.yunos.cloudkit.R;
import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.OnResultCallback;
import com.yunos.cloudkit.cloud.api.DeviceState;
import com.yunos.cloudkit.devices.api.DeviceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements MyTabWidget.OnTabSelectedListener{

    MyTabWidget myTabWidget;
    HomePageFragment homePageFragment;
    DeviceFragment deviceFragment;
    MeFragment meFragment;
    FragmentTransaction fragmentTransaction;
    AccountManager accountManager;
    Bitmap bitmap;
    final int MSG_UPDATE_VIEW  = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UmengUpdateAgent.setUpdateOnlyWifi(false);
    	UmengUpdateAgent.update(this);
    	// Needs marathonApplication.device to be set already, as LoginActivity does before opening
    	// this screen; the device's cuuid is read here and its token in the log line below.
    	getDeviceExtreInfoFromServer();
        Log.d("zoulequan", "deviceToken = " + marathonApplication.device.getDeviceToken());
    }
    /**
	 * 同步设备
	 */
    @SuppressWarnings("unused")
	private void syncDevice(){
    	DeviceManager.instance().SyncDeviceList(new OnResultCallback() {
			
			@Override
			public void onResult(int result) {
				// Result 0 is logged as success and any other code as failure; nothing else reacts
				// to it.
				if (result == 0) {
			           	Log.d("zoulequan", "SyncDeviceList 成功");
				}else{
					Log.d("zoulequan", "SyncDeviceList " + result);
				}
				
			}
		});
    }
     
    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * Built while the activity is constructed on the main thread, so it uses that thread's looper
     * and the fragment updates below run on the UI thread even when the cloud callback fires
     * elsewhere.
     */
    Handler handler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		switch (msg.what) {
				case MSG_UPDATE_VIEW:
					// Relies on initViews having created homePageFragment before any message
					// arrives.
					homePageFragment.setOnUpdateModel(HomePageFragment.LOAD);
					homePageFragment.updateData(1);
					homePageFragment.updateUserAnalysis();
					break;
				default:
					break;
			}
    	}
    };

    /**
     * 从服务器获取数据
     */
    private void getDeviceExtreInfoFromServer() {
    	LogUtils.d("zoulequan", "getDeviceExtreInfoFromServer()");
		// 获取sn
    	if (marathonApplication.user.getSn() == null) {
    		DeviceState.getDeviceState(marathonApplication.device.getCuuid(), Const.DEVICE_INFO_KEY, new CallCloudCallback() {
    				@Override
    				public void onSuccess(String s) {
    					LogUtils.d("zoulequan","s = " + s);
    					try {
    						// Keys are read in order and a missing one throws, leaving later
    						// fields unset; e.g. a reply without the phone number key still stores
    						// sn and imei but not iccid, and the refresh is sent regardless.
    						JSONObject oj = new JSONObject(s);
    						marathonApplication.user.setSn(oj.getString("sn"));
    						marathonApplication.user.setImei(oj.getString("imei"));
    						marathonApplication.phoneNum = oj.getString(Const.PHONENUM_KEY);
    						marathonApplication.iccid = oj.getString(Const.ICCID_KEY);
    					} catch (JSONException e) {
    						LogUtils.d("zoulequan", "getDeviceState JSONException" + e.toString());
    						e.printStackTrace();
    					}
    					handler.sendEmptyMessage(MSG_UPDATE_VIEW);
					}
		
					@Override
					public void onFail(int code) {
						LogUtils.d("zoulequan", "getDeviceState onFail ");
					}
				});
		} else {	
			handler.sendEmptyMessage(MSG_UPDATE_VIEW);
		}
    }
    
    @Override
    public int getLayoutID() {
        return R.layout.activity_main;
    }

    @Override
    protected void initViews() {
        accountManager = AccountManager.instance();
        myTabWidget = (MyTabWidget) findViewById(com.syderia.aliwearapp.R.id.tab_widget);
        homePageFragment = new HomePageFragment();
        // Only the home fragment is added here; picking tab 0 later just shows it again.
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.container, homePageFragment);
        fragmentTransaction.commit();

    }

    @Override
    protected void initEvent() {
        super.initEvent();
        myTabWidget.setOnTabSelectedListener(this);
    }
    /**
     * 设置头像和名称
     * @param iv_header
     * @param tv_name
     */
    public void setUserinfo(final ImageView iv_header,TextView tv_name){
        // Nothing is set while signed out; when bitmap is null the avatar is downloaded and its
        // rounded copy is placed on iv_header in the callback.
        if(accountManager.isLogin()){
            String name = accountManager.getNickName();
            tv_name.setText(name);
            if(bitmap==null){
                String headerurl = accountManager.getUserAvatarUrl();
                ImageUtils.getBitmapFromUrl(headerurl,new ImageUtils.ImageLodingCallBack() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        Bitmap roundedCornerBitmap = ImageUtils.getRoundedCornerBitmap(bitmap);
                        iv_header.setImageBitmap(roundedCornerBitmap);
                    }
                });
            }else{
                iv_header.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public void onTabSelected(int index) {
        // A fresh transaction per selection: the first pick of tab 1 or 2 adds that fragment,
        // which is visible once added, and later picks only show it; an index outside 0 to 2
        // leaves every fragment hidden.
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        hidefragment(fragmentTransaction);
        switch (index){
            case 0:
                fragmentTransaction.show(homePageFragment);
                break;
            case 1:
                if(deviceFragment==null){
                    deviceFragment = new DeviceFragment();
                    fragmentTransaction.add(R.id.container,deviceFragment);
                }else{
                    fragmentTransaction.show(deviceFragment);
                }
                break;
            case 2:
                if(meFragment==null){
                    meFragment = new MeFragment();
                    fragmentTransaction.add(R.id.container,meFragment);
                }else{
                    fragmentTransaction.show(meFragment);
                }
                break;
        }
        fragmentTransaction.commit();
    }
    /**
     * The null checks cover the device and me fragments, which exist only after their tab has been
     * picked once.
     */
    private void hidefragment(FragmentTransaction transaction){
        if(homePageFragment!=null){
            transaction.hide(homePageFragment);
        }
        if(deviceFragment!=null){
            transaction.hide(deviceFragment);
        }
        if(meFragment!=null){
            transaction.hide(meFragment);
        }
    }
}
