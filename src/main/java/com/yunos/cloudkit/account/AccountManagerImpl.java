/*
 * A singleton account manager that drives the AlibabaSDK login-service flows: login, logout,
 * QR-code login and QR confirmation. It reports each outcome through UTMini events and the
 * registered listeners. A login either returns early when isLogin() already holds, or shows the
 * SDK login screen from a worker thread. On success it copies the SDK's web cookies, records the
 * user as active and binds the account to the cloud before the listener hears success. Logout
 * first sends a "logout" binding to the cloud, then calls the SDK logout whatever the binding
 * result. Only the Taobao half of the shared AccountLoginState is changed here.
 */
package com.yunos.cloudkit.account;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.callback.CallbackContext;
import com.alibaba.sdk.android.login.LoginService;
import com.alibaba.sdk.android.login.callback.LoginCallback;
import com.alibaba.sdk.android.login.callback.LogoutCallback;
import com.alibaba.sdk.android.session.SessionService;
import com.alibaba.sdk.android.session.model.Session;
import com.alibaba.sdk.android.ui.support.WebViewActivitySupport;
import com.yunos.cloudkit.R;
import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.api.callback.BindingListener;
import com.yunos.cloudkit.cloud.impl.CloudDataCenter;
import com.yunos.cloudkit.init.CloudKitProfile;
import com.yunos.cloudkit.init.YunOSCloudKit;
import com.yunos.cloudkit.plugin.PluginLifecycleManager;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.tools.UTMini;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;
import com.yunos.cloudkit.utils.StringUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class AccountManagerImpl extends AccountManager {

    protected final static String TAG = AccountManagerImpl.class.getSimpleName();

    /**
     * Created on first call to instance() and then reused for the life of the process.
     */
    private static AccountManagerImpl sInstance = null;

    /**
     * Only one listener is held, and setting a new one replaces the old. When it is null, outcomes
     * are only logged and reported to UTMini.
     */
    private LoginListener mLoginListener = null;

    private LogoutListener mLogoutListener = null;


    /**
     * Synchronized so that concurrent first calls create a single instance. A missing init is only
     * logged at debug level, and the instance is still created and returned.
     */
    public synchronized static AccountManagerImpl instance(){
        if (!YunOSCloudKit.hasInit("AccountManagerImpl's instance")) {
            CKLOG.Debug(TAG, "YunOSWearSDK has not call the asyncInit method!");
        }

        if (sInstance == null) {
            sInstance = new AccountManagerImpl();
        }
        return sInstance;
    }

    @Override
    public void setLoginListener(LoginListener listener) {
        mLoginListener = listener;
    }

    @Override
    public void setLogoutListener(LogoutListener listener) {
        mLogoutListener = listener;
    }

    @Override
	protected Session dogetSession(){
        // The session comes straight from LoginService, not from the SessionService that
        // getSessionService looks up.
        return getService(LoginService.class).getSession();
    }

    /**
     * Returns whatever service type is asked for.
     */
    protected <T> T getService(@Nullable Class<T> aClass){
        return AlibabaSDK.getService(aClass);
    }

    /**
     * Hands activity results to the SDK's CallbackContext, which dispatches them to pending SDK
     * callbacks; the host activity has to call this from its own onActivityResult.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        CallbackContext.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public synchronized void  logout(final Activity activity){
        // The cloud is told about the logout first, using the session id read before the SDK
        // clears it. Both binding outcomes continue to doLogout, so a failed binding never blocks
        // the logout.
        CloudDataCenter.instance().bindAccountToCloud(new BindingListener() {

            @Override
            public void onSuccess(int responseCode) {
                doLogout(activity);
            }

            @Override
            public void onFail(int errorCode) {
                doLogout(activity);
            }

        }, CloudKitProfile.instance().getContext(), "logout", getSessionId());
    }

    /**
     * Package-private so the binding callbacks in logout can reach it. mLogoutListener may be
     * null, so each use is guarded.
     */
    void doLogout(final Activity activity){
        UTMini.sendUTData(UTMini.LOGOUT);

        LoginService loginService = AlibabaSDK.getService(LoginService.class);
        loginService.logout(activity, new LogoutCallback() {
            @Override
            public void onFailure(int i, String s) {
                UTMini.sendUTData(UTMini.LOGOUT_FAILED, i, s);
                if(mLogoutListener != null) {
                    mLogoutListener.onLogoutFailed(i, s);
                }
            }

            @Override
            public void onSuccess() {
                UTMini.sendUTData(UTMini.LOGOUT_SUCCESS);
                // The state is updated before the listener runs, so the listener already sees the
                // new AccountLoginState.
                setLoginStateOnLogout();
                if(mLogoutListener != null) {
                    mLogoutListener.onLogoutSuccess();
                }
            }
        });

    }

    /**
     * Removes the Taobao half of the state: Both becomes OpenAccount_Logined_Only and
     * TaobaoAccount_Logined_Only becomes None. None and OpenAccount_Logined_Only are left
     * unchanged.
     */
    private void setLoginStateOnLogout() {
        if(AccountManager.getAccountLoginState().equals(AccountManager.AccountLoginState.Both)) {
            AccountManager.setAccountLoginState(AccountManager.AccountLoginState.OpenAccount_Logined_Only);
        } else if(AccountManager.getAccountLoginState().equals(AccountManager.AccountLoginState.TaobaoAccount_Logined_Only)) {
            AccountManager.setAccountLoginState(AccountManager.AccountLoginState.None);
        }
    }

    @Override
    public synchronized void login(Activity activity) {
        doLogin(activity);
    }

    private void doLogin(final Activity activity) {
        UTMini.sendUTData(UTMini.LOGIN);

        // Already logged in: the listener is told of success on the caller's thread, and no login
        // screen is shown and no cloud binding is made.
        if (isLogin()) {
            if(mLoginListener != null)
                mLoginListener.onLoginSuccess();
            CKLOG.Debug(TAG, StringUtils.getResourceString(R.string.alreading_logined));
            UTMini.sendUTData(UTMini.LOGIN_SUCCESS);
            return;
        }

        // The service lookup and showLogin run on a new thread rather than on the caller's thread.
        new Thread(new Runnable() {
            public void run() {
                final LoginService loginService = AlibabaSDK
                        .getService(LoginService.class);
                // When the login plugin is absent, the thread only logs and ends.
                if (loginService == null) {
                    CKLOG.Debug(TAG, "Login plugin not loaded...");
                    return;
                }

                LoginCallback callback=new LoginCallback(){

                    @Override
                    public void onSuccess(Session session) {

                        //记录webview的cookie到浏览器内核cookie中
                        CookieManager.getInstance().removeAllCookie();
                        CookieSyncManager.getInstance().sync();
                        Map<String, String[]> cookiesMap = WebViewActivitySupport.getInstance().getCookies();
                        for(Map.Entry<String, String[]> entry: cookiesMap.entrySet()){
                            String[] cookiesStrs = entry.getValue();
                            // One host key can map to several cookie strings, and each string is
                            // set separately under that key.
                            for(String cookiesStr: cookiesStrs) {
                                CookieManager.getInstance().setCookie(entry.getKey(), cookiesStr);
                            }
                        }
                        CookieSyncManager.getInstance().sync();

                        CKLOG.Debug(TAG, "login success...");
                        // The user is stored as known and active before binding, so this record
                        // remains even if the cloud binding later fails.
                        SharedPreferencesUtil.addAccount(getUserId());
                        SharedPreferencesUtil.setActiveAccount(getUserId());
                        setLoginStateOnLogin();

                        UTMini.sendUTData(UTMini.LOGIN_SUCCESS);

                        // Success reaches the listener only after the cloud binding succeeds. A
                        // binding failure is reported as a login failure with the binding's
                        // errorCode, although the SDK login and the state change have already
                        // happened.
                        CloudDataCenter.instance().bindAccountToCloud(new BindingListener() {

                            @Override
                            public void onSuccess(int responseCode) {
                                SharedPreferencesUtil.saveValue("userbind_result", true);
                                if (mLoginListener != null)
                                    mLoginListener.onLoginSuccess();
                            }

                            @Override
                            public void onFail(int errorCode) {
                                if(mLoginListener != null) {
                                    mLoginListener.onLoginFailed(errorCode, "fail to bindaccount");
                                }
                            }

                        }, CloudKitProfile.instance().getContext(), "login", getSessionId());
                    }

                    @Override
                    public void onFailure(int errorCode, String s) {
                        UTMini.sendUTData(UTMini.LOGIN_FAILED, errorCode, s);
                        if(mLoginListener != null) {
                            mLoginListener.onLoginFailed(errorCode, s);
                        }
                        // The failure is logged with the auth_canceled resource text followed by
                        // the SDK error code.
                        CKLOG.Error(TAG,
                                StringUtils.getResourceString(R.string.auth_canceled) + ": " + errorCode);
                    }
                };
                loginService.showLogin(activity, callback);
            }
        }).start();
    }

    /**
     * Adds the Taobao half of the state: OpenAccount_Logined_Only becomes Both and None becomes
     * TaobaoAccount_Logined_Only. Any other state is left alone, so a repeated call changes
     * nothing.
     */
    private void setLoginStateOnLogin() {
        if(AccountManager.getAccountLoginState().equals(AccountManager.AccountLoginState.OpenAccount_Logined_Only)) {
            AccountManager.setAccountLoginState(AccountManager.AccountLoginState.Both);
        } else if(AccountManager.getAccountLoginState().equals(AccountManager.AccountLoginState.None)) {
            AccountManager.setAccountLoginState(AccountManager.AccountLoginState.TaobaoAccount_Logined_Only);
        }
    }

    /**
     * Looks up the login session service from PluginLifecycleManager via reflection.
     */
    @Override
    protected SessionService getSessionService(){
        Class<? extends PluginLifecycleManager> clazz = PluginLifecycleManager.class;
        try{
            // getDeclaredMethod also finds a non-public method, and setAccessible lets it be
            // invoked.
            Method getSessionService = clazz.getDeclaredMethod("getSessionService");
            if(!getSessionService.isAccessible()){
                getSessionService.setAccessible(true);
            }

            // The null receiver means the target is treated as a static method.
            Object obj = getSessionService.invoke(null);
            // A result that is not a SessionService, and any exception, both end in null, so
            // callers must handle a null return.
            if(obj != null && obj instanceof SessionService){
                return (SessionService) obj;
            }
        }catch(IllegalAccessException e){
            e.printStackTrace();
            CKLOG.Error(TAG, "getSessionService:" + e.getMessage());
        }catch (NoSuchMethodException e){
            e.printStackTrace();
            CKLOG.Error(TAG, "getSessionService:" + e.getMessage());
        }catch (Exception e){
            e.printStackTrace();
            CKLOG.Error(TAG, "getSessionService:" + e.getMessage());
        }
        return null;
    }

    @Override
    public void onStateChanged(Session session) {
        if(session != null) {
            CKLOG.Debug(TAG, "session status changed:" + session.getUserId() + session.getUser() + session.isLogin());
        } else {
            CKLOG.Debug(TAG, "session is null");
        }
        CKLOG.Debug(TAG, "session onStateChanged:" + session);
    }


    /**
     * Uses the listener passed in, not mLoginListener. It makes no cloud binding and no
     * AccountLoginState change, and on success it shows a Toast with the session's authorization
     * code.
     */
    @Override
    public void loginWithQrCode(final Activity activity, final LoginListener loginListener) {
        LoginService loginService = AlibabaSDK.getService(LoginService.class);
        loginService.setSessionListener(AccountManagerImpl.this);
        Map<String, String> params = new HashMap<String, String>();
        params.put("domain", "yunoswatch");
        loginService.showQrCodeLogin(activity, params, new LoginCallback() {
            @Override
            public void onSuccess(Session session) {
                Toast.makeText(activity, StringUtils.getResourceString(R.string.login_success ) + session.getAuthorizationCode(), Toast.LENGTH_LONG).show();
                if(loginListener != null) {
                    loginListener.onLoginSuccess();
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                Toast.makeText(activity, StringUtils.getResourceString(R.string.login_failed) + msg, Toast.LENGTH_LONG).show();
                if(loginListener != null) {
                    loginListener.onLoginFailed(code, msg);
                }
            }
        });
    }




    @Override
    public void showQrLoginConfirm(Activity activity, String url , LoginCallback callback) {
        // The part before the first "?" is used as shortUrl: for example "a/b?x=1" gives "a/b". A
        // URL without "?" is rejected through callback.onFailure with code -1.
        int i = url.indexOf("?");
        if(i == -1 || i >= url.length()){
            CKLOG.Error(TAG, "showQrLoginConfirm, invalid url");
            callback.onFailure(-1 , "invalid url");
            return;
        }
        String shortUrl = url.substring(0,i);


        Map<String, String> map = new HashMap<String, String>();
        map.put("shortUrl", shortUrl);
        map.put("domain", "yunoswatch");
        LoginService loginService = AlibabaSDK.getService(LoginService.class);
        loginService.setSessionListener(AccountManagerImpl.this);
        CKLOG.Debug(TAG, "showQrLoginConfirm..");


        loginService.showQrLoginConfirm(activity, map, callback);
    }
}
