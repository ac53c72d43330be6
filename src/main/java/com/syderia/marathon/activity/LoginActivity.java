/*
 * Drives the sign-in and first-binding screen: onResume picks a path from the account's login
 * state and whether a device is already held in the application object, and login, syncDevice and
 * getBindDevice then chain together until a bound device is found and MainActivity opens. A device
 * sync posts its outcome as a message to mhandler, whose handleMessage shows or hides the progress
 * dialog and calls changeView to show one of the login button, the scan area or the re-sync
 * button. syncDeviceLock is set when a sync starts and cleared when its result is handled, so
 * requests that overlap are dropped. Scan results return through onActivityResult under request
 * code 202 and lead either to SIM activation or to bind confirmation.
 */
package com.syderia.marathon.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.callback.CallbackContext;
import com.cyrarex.kakalib.util.ToastUtil;
import com.syderia.aliwearapp.R;
import com.syderia.marathon.hidetools.ActivityTools;
import com.syderia.marathon.utils.LogUtils;
import com.syderia.marathon.view.TransparentButton;
import com.umeng.update.UmengUpdateAgent;
import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.api.callback.OnResultCallback;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceManager;
import com.yunos.cloudkit.devices.api.QrcodeInterpreter;
import com.yunos.cloudkit.scan.CaptureActivity;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.tools.StringUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener, Handler.Callback {
    AccountManager accountManager;
    final int IN_MYWEARACTIVICTY = 0;
    ImageView img_scanf_hint;
    ImageView img_yunos_logo;
    TransparentButton tv_reScan;
    TransparentButton bt_login;
    TransparentButton bt_logout;
    TransparentButton reSync;
    RelativeLayout layout_scanf;
    LinearLayout loadingLayout;
    AlertDialog progressDialog_sync_device;
    AlertDialog progressDialog_logout;
    AlertDialog dialog_logout;
    /**
     * Sync result that handleMessage treats as success; any other value except WHAT_SYNC_DEVICE
     * takes the failure branch.
     */
    final int SYNCDEVICESUCCESS = 0;
    /**
     * Posted by syncDevice itself so handleMessage shows the progress dialog; a sync result equal
     * to 100 would be read as this start signal and would leave the lock set.
     */
    final int WHAT_SYNC_DEVICE = 100;
    /**
     * Counts logo taps and is never reset, so the ninth tap and every later one opens the tools
     * screen.
     */
    int toolsCount = 0;
    /**
     * Screen states for changeView; HIDE_ALL matches no case there, so all three controls stay
     * hidden.
     */
    private static final  int HIDE_ALL = -1;
    private static final  int NOT_LOGIN = 0;
    private static final  int SCANF = 1;
    private static final  int RE_SYNC_DEVICE = 2;
    Handler mhandler ;
    /**
     * True only after login() finds the account already signed in, so getBindDevice opens the
     * scanner straight away if no device is bound; onResume resets it.
     */
    private boolean loginState = false;
    /**
     * Failed sync results since creation; from the sixth failure on, a toast is shown as well as
     * the re-sync button.
     */
    private int count = 0;
    private boolean syncDeviceLock = false;
    /**
     * Limits the update check and the initial NOT_LOGIN view to the first resume that finds the
     * account signed out.
     */
    private boolean isFirst = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Created on the main thread, so handleMessage, which changes views, runs there even when
    	// the sync callback posts from another thread.
    	mhandler = new Handler(this);
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public int getLayoutID() {
        return R.layout.activity_login;
    }
    
    @Override
    public void initViews() {
        bt_login = (TransparentButton) findViewById(R.id.bt_login);
        tv_reScan = (TransparentButton) findViewById(R.id.bt_scan_code);
        bt_logout = (TransparentButton) findViewById(R.id.bt_logout);
        img_scanf_hint = (ImageView) findViewById(R.id.img_scanf_hint);
        img_yunos_logo = (ImageView) findViewById(R.id.img_yunos_logo);
        reSync = (TransparentButton) findViewById(R.id.bt_reset_sync_device);
        loadingLayout = (LinearLayout) findViewById(R.id.loading_sync_layout);
        layout_scanf = (RelativeLayout) findViewById(R.id.layout_scanf);
        bt_login.setOnClickListener(this);
        tv_reScan.setOnClickListener(this);
        bt_logout.setOnClickListener(this);
        img_yunos_logo.setOnClickListener(this);
        accountManager = AccountManager.instance();
        reSync.setOnClickListener(this);
        // Not cancelable, so the user cannot close it while a sync runs; every message
        // handleMessage receives dismisses it, and only the start message shows it again.
        progressDialog_sync_device = new AlertDialog.Builder(LoginActivity.this).setView(R.layout.layout_progress_sync_device).create();
        progressDialog_sync_device.setCancelable(false);
        progressDialog_logout = new AlertDialog.Builder(LoginActivity.this).setView(R.layout.layout_progress_logout).create();
        progressDialog_logout.setCancelable(false);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_yunos_logo:
                openTools();
                break;
            case R.id.bt_login:
                login();
                break;
            case R.id.bt_reset_sync_device:
                syncDevice() ;
                break;
            case R.id.bt_scan_code:
                scanAuth();
                break;
            case R.id.bt_logout:
                logoutDialog();
                break;
            default:
                break;
        }
    }
    
    /**
     * 打开工具的主页面
     */
    private void openTools() {
        toolsCount++;
        if (toolsCount > 8) {
            startActivity(ActivityTools.class);
        }
    }
    

    
    /**
     * 20 位数字的二维码为 SIM 卡激活码
     */
    private boolean isSimActiveQrCode(String qr) {
    	// matches() needs the whole string to fit, so only exactly twenty digits count; a longer
    	// string or one with other characters goes to the bind path.
    	String match = "\\d{20}";
    	if (qr == null||!qr.matches(match)) {
			return false;
		}else {
			return true;
		}
    }

    /**
     * 接收扫描的返回值
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passed on first for every request code, so the account library can handle results of
        // activities it started itself.
        CallbackContext.onActivityResult(requestCode, resultCode, data);
        // 202 is the request code scanAuth uses.
        if (requestCode == 202 && resultCode == RESULT_OK) {
            String scandata = data.getStringExtra("SCANRESULT");
            if (scandata == null) {
                showToast(getString(R.string.bind_error_please_use_marathon_watch), Toast.LENGTH_LONG);
                return;
            }
            LogUtils.i("scandata:"+scandata);
            // A SIM code opens SIM activation and never reaches binding.
            if (isSimActiveQrCode(scandata)) {
            	Intent intent = new Intent(this,ActivateSimActivity.class);
            	intent.putExtra("iccid", scandata.substring(0, 19));
    			startActivity(intent);
			}else {
			 Log.d("zoulequan", "QrcodeInterpreter.isQrJsonCode(scandata)="+QrcodeInterpreter.isQrJsonCode(scandata));
	         Log.d("zoulequan", "StringUtils.isStringWearMacAddr(scandata)="+StringUtils.isStringWearMacAddr(scandata));
	            // A code recognised as a JSON device code or a bare wear MAC address is rejected
	            // with the same message as a missing result; only the remaining codes are parsed
	            // for sn and id.
	            if (scandata != null && (QrcodeInterpreter.isQrJsonCode(scandata) || StringUtils.isStringWearMacAddr(scandata))) {
	                CKLOG.Debug("[CLOUDKIT_DEBUG]", "scanning result:" + scandata);
	                showToast(getString(R.string.bind_error_please_use_marathon_watch), Toast.LENGTH_LONG);
	            } else {
	                // sn and id are stored on the shared user before BindConfirmActivity opens; if
	                // a key is missing the exception is only logged and the confirm screen still
	                // opens with the raw scan data.
	                JSONObject object =QrcodeInterpreter.getJsonInfoFromUrl(scandata);
	                LogUtils.i("zoulequan 绑定时获取的 sn " + object.toString());
	                try {
	                    marathonApplication.user.setSn(object.getString("sn"));
	                    marathonApplication.user.setImei(object.getString("id"));
	                    LogUtils.i("zoulequan","sn = " + object.getString("sn"));
	                } catch (JSONException e) {
	                    LogUtils.i("zoulequan","JSONException");
	                    e.printStackTrace();
	                }
	                Log.d("zoulequan_isGoMain", "onActivityResult change false");
	                Intent intent = new Intent(this, BindConfirmActivity.class);
	                intent.putExtra("scandata", scandata);
	                startActivity(intent);
	            }
			}
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on each resume, so only a login press while already signed in triggers the
        // automatic scan.
        loginState = false;
        // Three outcomes: signed in with a device held goes straight to MainActivity, signed in
        // without one starts a sync to look up bound devices, and signed out shows the login
        // button only on the first such resume.
        if (accountManager.isLogin() && marathonApplication.device!=null) {
        	startActivityAndFinish(MainActivity.class);
		}else if (accountManager.isLogin()) {
			syncDevice();
		}else if(isFirst){
			UmengUpdateAgent.setUpdateOnlyWifi(false);
			UmengUpdateAgent.update(LoginActivity.this);
    		changeView(NOT_LOGIN);
    		isFirst = false;
		}
    }
    /**
     * 登陆
     */
    private void login() {
    	Log.d("zoulequan", "accountManager.getSessionId()=" + accountManager.getSessionId());
        if (!accountManager.isLogin()) {
            // The listener is set before login() so that success continues into syncDevice; a
            // failure is only logged and leaves the login button visible.
            accountManager.setLoginListener(new AccountManager.LoginListener() {
                @Override
                public void onLoginSuccess() {
                	Log.i("zoulequan", "登陆成功");
                	syncDevice();
                }

                @Override
                public void onLoginFailed(int code, String message) {
                    Log.i("onLoginFailed", "code:" + code + "-->" + message);
                }
            });
            accountManager.login(LoginActivity.this);
        } else {
            // Already signed in: the button is hidden and loginState is set so that, if no bound
            // device turns up, getBindDevice opens the scanner directly.
            showToast( getString(R.string.you_have_login_before),Toast.LENGTH_LONG);
            bt_login.setVisibility(View.INVISIBLE);
            loginState = true;
            syncDevice();
        }
    }

	@Override
	public boolean handleMessage(Message msg) {
		// Every message first hides the inline loading layout and dismisses the sync dialog; the
		// start message then shows the dialog again.
		loadingLayout.setVisibility(View.GONE);
		dismissProgressDialogSyncDevice();
		if (msg.what == SYNCDEVICESUCCESS){
			getBindDevice();
		}
		else if(msg.what==WHAT_SYNC_DEVICE){
            if(progressDialog_sync_device!=null){
            	// show() can throw if the activity window is no longer valid; the error is
            	// swallowed and the sync carries on.
            	try{
            		progressDialog_sync_device.show();
            	}
            	catch(Exception e){
            	}
            }
			changeView(HIDE_ALL);
		}else {
			// Any other value is a failed sync, so the lock is released and the re-sync button can
			// start another; e.g. a result of -1 with count at 5 makes count 6 and shows the
			// failure toast.
			syncDeviceLock = false;
			changeView(RE_SYNC_DEVICE);
			count++;
			if (count>5) {
			    ToastUtil.toastLongMsg(LoginActivity.this, getString(R.string.sync_fails));
			}
		}
		return true;
	}
	/**
	 * 获取绑定的设备
	 */
	private void getBindDevice(){
			 // Only the first bound device is kept in the application object; any others are
			 // ignored here.
			 List<Device> bindedDeviceList = DeviceManager.instance().getBindedDevices();
			 LogUtils.i("bindedDeviceList size:"+bindedDeviceList.size());
			 if (bindedDeviceList.size() > 0 ) {
				 marathonApplication.device = bindedDeviceList.get(0);
				 Log.d("zoulequan_login", "getBindDevice");
	             startActivity(new Intent(LoginActivity.this, MainActivity.class));
	             finish();
	         } else {
	        	 changeView(SCANF);
	        	 if (loginState) {
	        		 showToast(getString(R.string.have_login_please_scan_qr_code_to_binding),Toast.LENGTH_LONG);
					scanAuth();
				}
	         }
			 // Released after either branch; when MainActivity was started, the activity is
			 // already finishing.
			 syncDeviceLock = false;
			 Log.d("zoulequan", "bindedDeviceList size "+bindedDeviceList.size());
	}
	/**
	 * 获取设备
	 */
	private void syncDevice(){
		// While a sync is pending, repeated presses, login success and resumes are ignored.
		if (!syncDeviceLock) {
			syncDeviceLock = true;
			 Log.d("zoulequan_login", "syncDevice()");
			 // Posted before SyncDeviceList starts, so the handler processes the start message
			 // ahead of the result message posted later by the callback.
			 mhandler.sendEmptyMessage(WHAT_SYNC_DEVICE);
			DeviceManager.instance().SyncDeviceList(new OnResultCallback() {
				@Override
				public void onResult(int result) {
					Log.d("zoulequan", "sync onResult = " + result);
					Log.d("zoulequan_login", "syncDevice"+result);
					// The raw result code becomes the message what, so 0 leads to getBindDevice
					// and other values to the failure branch.
					mhandler.sendEmptyMessage(result);
				}
			});
		}
	}
	/**
     * 使加载框消失
     */
    public void dismissProgressDialogSyncDevice() {
        // Wrapped in runOnUiThread so callers on any thread can dismiss the dialog; on the main
        // thread it runs at once.
        runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog_sync_device != null && progressDialog_sync_device.isShowing()) {
                	progressDialog_sync_device.dismiss();
                }
            }
        });

    }
    /**
     * 显示退出账号的 dialog
     */
    private void logoutDialog() {
        // The custom layout is set on the window after show(), and the two buttons and the text
        // are looked up from that window.
        dialog_logout = new AlertDialog.Builder(LoginActivity.this)
                .create();
        dialog_logout.show();
        dialog_logout.getWindow().setContentView(R.layout.dialog);
        dialog_logout.getWindow().findViewById(R.id.dialog_btn_left).setBackgroundResource(R.mipmap.btn_exit);
        dialog_logout.getWindow().findViewById(R.id.dialog_btn_left).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                dialog_logout.dismiss();
                progressDialog_logout.show();
                // On success the login button comes back only if the account reports signed out;
                // on failure a toast is shown and the view stays as it was.
                AccountManager.instance().logout(LoginActivity.this);
                AccountManager.instance().setLogoutListener(new AccountManager.LogoutListener() {

                    @Override
                    public void onLogoutSuccess() {
                        dismissProgressDialogLogout();
                        if (!AccountManager.instance().isLogin()) {
                            changeView(NOT_LOGIN);
                        }
                    }

                    @Override
                    public void onLogoutFailed(int code, String message) {
                        dismissProgressDialogLogout();
                        showToast(getString(R.string.logout_fail), Toast.LENGTH_LONG);
                    }
                });
            }
        });
        dialog_logout.getWindow().findViewById(R.id.dialog_btn_right).setBackgroundResource(R.mipmap.btn_esc);
        dialog_logout.getWindow().findViewById(R.id.dialog_btn_right).setOnClickListener(
                new View.OnClickListener() {

                    public void onClick(View arg0) {
                        dialog_logout.dismiss();
                    }
                });
        TextView dialog_context = (TextView) dialog_logout.getWindow().findViewById(R.id.dialog_context);
        dialog_context.setText(R.string.is_logout);
    }
    
    /**
     * 关闭dialog
     */
    public void dismissProgressDialogLogout() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog_logout != null && progressDialog_logout.isShowing()) {
                	progressDialog_logout.dismiss();
                }
            }
        });

    }
    
    /**
     * 控制页面显示
     * 
     * @param state
     */
    private void changeView(int state) {
    	// All three controls are hidden first so that each state shows at most one of them.
    	reSync.setVisibility(View.GONE);
        bt_login.setVisibility(View.GONE);
        layout_scanf.setVisibility(View.GONE);
        switch (state) {
            case NOT_LOGIN:
                bt_login.setVisibility(View.VISIBLE);
                break;
            case SCANF:
                layout_scanf.setVisibility(View.VISIBLE);
                break;
            case RE_SYNC_DEVICE:
            	reSync.setVisibility(View.VISIBLE);
            	break;
        }
    }
    
    /**
	 * 用扫描工具来获取 imei sn
	 */
	private void scanAuth() {
		// 202 must match the request code that onActivityResult checks.
		startActivityForResult(new Intent(this, CaptureActivity.class), 202);
	}

}
