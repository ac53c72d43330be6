/*
 * A singleton manager for the open-account flows through OpenAccountService and
 * OpenAccountUIService, parallel to AccountManagerImpl. The register, password login, no-password
 * login, reset-password and token-login flows all call bindAccount on success. bindAccount records
 * the user and binds to the cloud; only when the binding succeeds does it keep the session, set
 * the OpenAccount half of AccountLoginState and notify mLoginListener. Logout sends "logout"
 * bindings to the cloud and then runs the SDK logout whatever the binding result. Most entry
 * points log and return when no listener has been set.
 */
package com.yunos.cloudkit.account;

import android.app.Activity;
import android.support.annotation.Nullable;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.login.callback.LoginCallback;
import com.alibaba.sdk.android.openaccount.OpenAccountService;
import com.alibaba.sdk.android.openaccount.callback.LogoutCallback;
import com.alibaba.sdk.android.openaccount.model.OpenAccountSession;
import com.alibaba.sdk.android.openaccount.ui.OpenAccountUIService;
import com.alibaba.sdk.android.openaccount.ui.callback.QrConfirmLoginCallback;
import com.alibaba.sdk.android.session.SessionService;
import com.alibaba.sdk.android.session.model.Session;
import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.api.callback.BindingListener;
import com.yunos.cloudkit.cloud.impl.CloudDataCenter;
import com.yunos.cloudkit.init.CloudKitProfile;
import com.yunos.cloudkit.plugin.PluginLifecycleManager;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class OpenAccountManager extends AccountManager {

    private static final String TAG = OpenAccountManager.class.getSimpleName();
    private LoginListener mLoginListener = null;

    private LogoutListener mLogoutListener = null;

    private static OpenAccountManager instance;


    /**
     * Holds the session of the last login whose cloud binding succeeded while a login listener was
     * set.
     */
    private OpenAccountSession mOpenAccountSession = null;

    /**
     * Private, so instances come only from instance().
     */
    private OpenAccountManager() {
    }



    /**
     * Session state changes are ignored here.
     */
    @Override
    public void onStateChanged(Session session) {

    }

    /**
     * The register and reset-password flows report their failures through onFailure; their
     * successes go through bindAccount to mLoginListener instead.
     */
    public interface OpenAccountCallback {
        public void onSuccess(OpenAccountSession session);

        public void onFailure(int code, String msg);
    }

    /**
     * Synchronized lazy creation. Unlike AccountManagerImpl, no init check is made.
     */
    public synchronized static OpenAccountManager instance() {
        if (instance == null) {
            instance = new OpenAccountManager();
        }
        return instance;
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
    public void logout(final Activity activity) {

        // Both binding outcomes continue to doOpenAccountLogout, which sends a second "logout"
        // binding before the SDK logout. A single logout therefore makes two binding calls.
        CloudDataCenter.instance().bindAccountToCloud(new BindingListener() {

            @Override
            public void onSuccess(int responseCode) {
                doOpenAccountLogout(activity);
            }

            @Override
            public void onFail(int errorCode) {
                doOpenAccountLogout(activity);
            }

        }, CloudKitProfile.instance().getContext(), "logout",getSessionId());
    }

    @Override
    public void login(final Activity activity) {
        showOpenAccountNoPasswordLogin(activity);
    }



    @Override
    public void loginWithQrCode(final Activity activity, final LoginListener loginListener) {
    }


    @Override
    public void showQrLoginConfirm(Activity activity, String url , final LoginCallback callback) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("domain", "yunoswatch");

        // A URL with "?" is cut before it, so "a/b?x=1" gives "a/b". Unlike AccountManagerImpl, a
        // URL without "?" is passed on whole instead of being rejected.
        int index = url.indexOf("?");
        if(index != -1 && index < url.length())
        {
            String shortUrl = url.substring(0,index);
            map.put("shortUrl", shortUrl);
        }else
        {
            map.put("shortUrl", url);
        }

        OpenAccountUIService loginService = AlibabaSDK.getService(OpenAccountUIService.class);
        CKLOG.Debug(TAG, "showQrLoginConfirm..");
        loginService.showQrLoginConfirm(activity /*当前Activity*/, map, new QrConfirmLoginCallback() {
            @Override
            public void onSuccess() {
                // The SDK's confirm callback carries no session, so the caller's callback receives
                // null.
                callback.onSuccess(null);
            }

            @Override
            public void onFailure(int code, String msg) {
                callback.onFailure(code, msg);
            }
        });
    }


    /**
     * Returns whatever service type is asked for.
     */
    protected <T> T getService(@Nullable Class<T> aClass){
        return AlibabaSDK.getService(aClass);
    }

    @Override
    protected Session dogetSession(){
        // The session comes from OpenAccountService, not from the SessionService that
        // getSessionService looks up.
        OpenAccountService openAccountService = getService(OpenAccountService.class);
        return openAccountService.getSession();
    }


    /**
     * No listener check is made here; a successful registration still binds, but only an
     * mLoginListener set beforehand hears the result.
     */
    public void showOpenAccountRegister(Activity activity, final OpenAccountCallback callback) {
        OpenAccountUIService openAccountUIService = AlibabaSDK.getService(OpenAccountUIService.class);
        openAccountUIService.showRegister(activity, new com.alibaba.sdk.android.openaccount.callback.LoginCallback() {
            @Override
            public void onSuccess(final OpenAccountSession session) {
                bindAccount(session);
            }

            @Override
            public void onFailure(int code, String msg) {
                callback.onFailure(code, msg);
            }

        });
    }

    public void showOpenAccountLogin(Activity activity) {

        // mLoginListener must be set, because both success (via bindAccount) and failure report to
        // it.
        if (mLoginListener == null) {
            CKLOG.Error(TAG, "listener is null...return;");
            return;
        }
        OpenAccountUIService openAccountUIService = AlibabaSDK.getService(OpenAccountUIService.class);
        openAccountUIService.showLogin(activity, new com.alibaba.sdk.android.openaccount.callback.LoginCallback() {
            @Override
            public void onSuccess(OpenAccountSession session) {
                CKLOG.Error(TAG, "showOpenAccountLogin success...begin bindAccount...");

                bindAccount(session);

            }

            @Override
            public void onFailure(int code, String msg) {
                CKLOG.Error(TAG, "showOpenAccountLogin faled...");
                mLoginListener.onLoginFailed(code, msg);
            }

        });
    }

    /**
     * Adds the OpenAccount half of the state: None becomes OpenAccount_Logined_Only and
     * TaobaoAccount_Logined_Only becomes Both. Other states are left unchanged.
     */
    private void setLoginStateOnLogin() {
        if(AccountManager.getAccountLoginState().equals(AccountManager.AccountLoginState.None)) {
            AccountManager.setAccountLoginState(AccountManager.AccountLoginState.OpenAccount_Logined_Only);
        } else if(AccountManager.getAccountLoginState().equals(AccountManager.AccountLoginState.TaobaoAccount_Logined_Only)) {
            AccountManager.setAccountLoginState(AccountManager.AccountLoginState.Both);
        }
    }

    public void showOpenAccountNoPasswordLogin(final Activity activity) {

        if (mLoginListener == null) {
            CKLOG.Error(TAG, "listener is null...return;");
            return;
        }
        OpenAccountUIService openAccountUIService = AlibabaSDK.getService(OpenAccountUIService.class);
        openAccountUIService.showNoPasswordLogin(activity, new com.alibaba.sdk.android.openaccount.callback.LoginCallback() {
            @Override
            public void onSuccess(final OpenAccountSession openAccountSession) {
                bindAccount(openAccountSession);
            }

            @Override
            public void onFailure(int i, String s) {
                mLoginListener.onLoginFailed(i, s);
            }
        });
    }



    private void bindAccount(final OpenAccountSession openAccountSession) {
        // The user id and session id come from the inherited getUserId and getSessionId, not from
        // the openAccountSession argument, which is kept only after the binding succeeds.
        SharedPreferencesUtil.addAccount(getUserId());
        SharedPreferencesUtil.setActiveAccount(getUserId());
        String sessionId = getSessionId();

        CKLOG.Debug(TAG, "OpenAccountSession sessionId = " + sessionId);

        CloudDataCenter.instance().bindAccountToCloud(new BindingListener() {

            @Override
            public void onSuccess(int responseCode) {
                CKLOG.Debug(TAG, "bindAccount success...");
                // The stored session and the login state change only when a listener is set at the
                // moment the binding succeeds.
                if (mLoginListener != null) {
                    mOpenAccountSession = openAccountSession;
                    setLoginStateOnLogin();
                    mLoginListener.onLoginSuccess();

                }
            }

            @Override
            public void onFail(int errorCode) {
                CKLOG.Error(TAG, "bindAccount failed...");
                if(mLoginListener != null) {
                    mLoginListener.onLoginFailed(errorCode, "fail to bindaccount");
                }
            }

        }, CloudKitProfile.instance().getContext(), "login",sessionId);
    }


    /**
     * Like registration: failures go to the given callback, and success binds and reports to
     * mLoginListener.
     */
    public void showOpenAccountResetPassword(Activity activity, final OpenAccountCallback callback) {
        OpenAccountUIService openAccountUIService = AlibabaSDK.getService(OpenAccountUIService.class);
        openAccountUIService.showResetPassword(activity, new com.alibaba.sdk.android.openaccount.callback.LoginCallback() {
            @Override
            public void onSuccess(OpenAccountSession openAccountSession) {
                bindAccount(openAccountSession);
            }

            @Override
            public void onFailure(int i, String s) {
                callback.onFailure(i, s);
            }
        });
    }


    public void doOpenAccountLogout(final Activity activity) {
        // Requires a logout listener, because doLogout calls it without a null check. This check
        // logs under the "[CLOUDKIT_DEBUG]" tag instead of TAG.
        if (mLogoutListener == null) {
            CKLOG.Error("[CLOUDKIT_DEBUG]", "listener is null...return;");
            return;
        }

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

    private void doLogout(Activity activity) {
        OpenAccountService openAccountService = AlibabaSDK.getService(OpenAccountService.class);
        openAccountService.logout(activity, new LogoutCallback() {
            @Override
            public void onFailure(int i, String s) {
                mLogoutListener.onLogoutFailed(i, s);
            }

            @Override
            public void onSuccess() {
                // The state is updated before the listener runs, so the listener already sees the
                // new AccountLoginState.
                setLoginStateOnLogout();
                mLogoutListener.onLogoutSuccess();
            }
        });
    }

    /**
     * Removes the OpenAccount half of the state: Both becomes TaobaoAccount_Logined_Only and
     * OpenAccount_Logined_Only becomes None.
     */
    private void setLoginStateOnLogout() {

        if(AccountManager.getAccountLoginState().equals(AccountManager.AccountLoginState.Both)) {
            AccountManager.setAccountLoginState(AccountManager.AccountLoginState.TaobaoAccount_Logined_Only);
        } else if(AccountManager.getAccountLoginState().equals(AccountManager.AccountLoginState.OpenAccount_Logined_Only)) {
            AccountManager.setAccountLoginState(AccountManager.AccountLoginState.None);
        }

    }

    /**
     * Logs in with a token and no UI, then continues through bindAccount on success.
     */
    public void openAccountTokenLogin(Activity activity, String token) {

        if (mLoginListener == null) {
            CKLOG.Error(TAG, "listener is null...return;");
            return;
        }
        OpenAccountService openAccountService = AlibabaSDK.getService(OpenAccountService.class);
        openAccountService.tokenLogin(activity, token, new com.alibaba.sdk.android.openaccount.callback.LoginCallback() {
            @Override
            public void onSuccess(OpenAccountSession openAccountSession) {
                bindAccount(openAccountSession);
            }

            @Override
            public void onFailure(int i, String s) {
                mLoginListener.onLoginFailed(i, s);
            }
        });
        
    }

    @Override
    protected SessionService getSessionService(){
        Class<? extends PluginLifecycleManager> clazz = PluginLifecycleManager.class;
        try{
            // The same reflective lookup as AccountManagerImpl, but targeting
            // getOpenAccountSessionService. A missing method, a wrong result type or any exception
            // makes it return null.
            Method getSessionService = clazz.getDeclaredMethod("getOpenAccountSessionService");
            if(!getSessionService.isAccessible()){
                getSessionService.setAccessible(true);
            }

            Object obj = getSessionService.invoke(null);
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
}
