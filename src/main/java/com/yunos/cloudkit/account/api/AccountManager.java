/*
 * Picks and serves the account manager for either Taobao or open accounts, and reads session
 * details through whichever manager is in use. The static instance() returns AccountManagerImpl
 * when the default type is TaobaoAccount and OpenAccountManager otherwise; setInstanceType changes
 * that default for later calls. Subclasses supply the Session and SessionService, and the base
 * class derives the session id, user id, login flag, login time, nickname and avatar from them,
 * with fallback values when there is no session. A process-wide login state, written by
 * subclasses, decides which manager getSuitableSessionId asks for the session id.
 */
package com.yunos.cloudkit.account.api;

import android.app.Activity;

import com.alibaba.sdk.android.login.callback.LoginCallback;
import com.alibaba.sdk.android.model.Result;
import com.alibaba.sdk.android.session.SessionListener;
import com.alibaba.sdk.android.session.SessionService;
import com.alibaba.sdk.android.session.model.Session;
import com.yunos.cloudkit.account.AccountManagerImpl;
import com.yunos.cloudkit.account.OpenAccountManager;
import com.yunos.cloudkit.tools.CKLOG;

public abstract class AccountManager implements SessionListener {
	private static final String TAG = AccountManager.class.getSimpleName();
	/**
	 * Prepended in getSessionId to ids obtained through an OpenAccountManager.
	 */
	private static final String OPENACCOUNT_PREFIX = "IDC_OPENACOUNT_TAG_";
	
	/**
	 * Read on each call of instance(), so a change affects only managers fetched afterwards.
	 */
	private static AccountType defaultAccountType = AccountType.TaobaoAccount;	//default is taobaoaccount
	
	public enum AccountType{OpenAccount, TaobaoAccount};
	
	public enum AccountLoginState{
		OpenAccount_Logined_Only,
		TaobaoAccount_Logined_Only,
		Both,
		None
	}

	/**
	 * Shared by every manager; reads and writes lock on AccountLoginState.class.
	 */
	private static AccountLoginState accountLoginState = AccountLoginState.None;
	
	public interface LoginListener {
        public void onLoginSuccess() ;
        public void onLoginFailed(int errCode, String errMsg) ;
    }
	
	
	public interface LogoutListener {
	    public void onLogoutSuccess() ;
	    public void onLogoutFailed(int errCode, String errMsg) ;
	}
	
	
	/**
	 * With two enum values, any type other than TaobaoAccount resolves to OpenAccountManager.
	 */
	public static synchronized AccountManager instance () {
		if(defaultAccountType == AccountType.TaobaoAccount){
			return AccountManagerImpl.instance();
		}else{
			return OpenAccountManager.instance();
		}
	}
	
	/**
	 * Ignores defaultAccountType, so callers can reach either manager whatever the default is.
	 */
	public static AccountManager instance (AccountType type) {
		
		AccountManager manager = null;
		
		switch(type){
		case OpenAccount:
			manager = OpenAccountManager.instance();
			break;
		case TaobaoAccount:
			manager = AccountManagerImpl.instance();
			break;
		}
		
		return manager;
	}
	
	
	/**
	 * call before AccountManager.instance()
	 */
	public static void setInstanceType(AccountType type){
		defaultAccountType = type;
	}
	
	protected abstract Session dogetSession();

	protected abstract SessionService getSessionService();
	
	/**
	 * Returns "" when the subclass has no session service; otherwise it takes the service's sid,
	 * and for an OpenAccountManager adds the prefix: sid "abc" becomes "IDC_OPENACOUNT_TAG_abc".
	 * Being final, subclasses cannot change this.
	 */
	public final String getSessionId(){
		CKLOG.Debug(TAG, "in "+toString()+" call getSessionId");
		String auth = "";
		SessionService sessionService = getSessionService();
		if (sessionService != null) {
			Result<String> sessionId = sessionService.getSId();
			auth = sessionId.data;
			
			// open account session ids carry a prefix
			if(this instanceof OpenAccountManager){
				auth = OPENACCOUNT_PREFIX + auth;
			}
			
		}

		return auth;
	}
	
	
	/**
	 * Only OpenAccount_Logined_Only selects the open account id; TaobaoAccount_Logined_Only, Both
	 * and None all use AccountManagerImpl.
	 */
	public static String getSuitableSessionId(){
		if(AccountManager.getAccountLoginState().equals(AccountLoginState.OpenAccount_Logined_Only)){
			return OpenAccountManager.instance().getSessionId();
		}else{
			return AccountManagerImpl.instance().getSessionId();
		}
	}
	
	/**
	 * Like the getters below, it falls back to a default ("", false or -1) when dogetSession()
	 * returns null.
	 */
	public String getUserId() {
		return (dogetSession() != null) ? dogetSession().getUserId() : "";
	}

	public boolean isLogin() {
		return (dogetSession() != null) ? dogetSession().isLogin() : false;
	}
	
	public Long getLoginTime(){
		return (dogetSession() != null) ? dogetSession().getLoginTime() : Long.valueOf(-1L);
	}
	
	public String getNickName() {
		return (dogetSession() != null) ? dogetSession().getUser().nick : "";
	}

	public String getUserAvatarUrl() {
		return (dogetSession() != null) ? dogetSession().getUser().avatarUrl : "";
	}

	/**
	 * Protected so that only subclasses (and the package) update the shared login state after
	 * their session changes.
	 */
	protected static void setAccountLoginState(AccountLoginState accountLoginState) {
		synchronized(AccountLoginState.class){
			AccountManager.accountLoginState = accountLoginState;
		}
	}
	
	public static synchronized AccountLoginState getAccountLoginState(){
		synchronized(AccountLoginState.class){
			return AccountManager.accountLoginState;
		}
		
	}
	
	/**
	 * Login and logout flows are left to each subclass; the listeners set here receive their
	 * outcomes.
	 */
	public abstract void setLoginListener(AccountManager.LoginListener listener);
	public abstract void setLogoutListener(AccountManager.LogoutListener listener);
	public abstract void login(Activity activity);
	public abstract void logout(Activity activity);
	public abstract void loginWithQrCode(Activity activity, LoginListener listener);
	public abstract void showQrLoginConfirm(Activity activity, String qrText,   LoginCallback callback);
	
}
