/*
 * Obtains and caches a service token by sending the account session id and the connection's cuuid
 * to the cloud handler method "yunos.idc.django.token.get", keeping the returned token and storing
 * the returned secret on the ConnectionManager. getToken and getTokenString are synchronized on
 * the instance and judge freshness by comparing the token's expire time with
 * djangoClient.getCorrectServerTime(). The first fetch made through getToken also starts a Timer
 * that refetches every five hours.
 */
package com.yunos.cloudkit.django.api.impl;

import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.cloud.TargetConfig;
import com.yunos.cloudkit.cloud.impl.CloudDataCenter;
import com.yunos.cloudkit.django.DjangoClient;
import com.yunos.cloudkit.django.config.ConnectionManager;
import com.yunos.cloudkit.django.exception.DjangoClientException;
import com.yunos.cloudkit.django.module.Token;
import com.yunos.cloudkit.django.module.resp.TokenResp;
import com.yunos.cloudkit.django.util.DjangoConstant;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.tools.UTMini;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.HttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenApiImpl extends AbstractApiImpl implements TokenApi {
	/**
	 * Created on the first getToken fetch and replaced only while taskRunning is false.
	 */
	private Timer getTokenTimer;
	private boolean taskRunning = false;
	/**
	 * Set to null to force a refetch, and replaced by doGetToken only when the server returns code
	 * 0.
	 */
	private Token token;
	/**
	 * 更新token间隔：5小时（毫秒）
	 */
	public static final long TOKEN_REFRESH_PERIOD_MILLS = 5 * 3600 * 1000l;
	/**
	 * 在获取token的时候如果token还是有效的，则可以不用重新请求
	 * 但如果有效期在23小时之内则更新token
	 */
	public static final long TOKEN_EXPIRE_PERIOD_MILLS = 23 * 3600 * 1000l;
	private OnGotServerTimeListener onGotServerTimeListener;

	public TokenApiImpl(DjangoClient djangoClient,
			ConnectionManager<HttpClient> connectionManager, OnGotServerTimeListener onGotServerTimeListener) {
		super(djangoClient, connectionManager);
		this.onGotServerTimeListener = onGotServerTimeListener;
	}
	
	@Override
	public synchronized TokenResp getToken(boolean forceUpdate) {
		// The default answer is success carrying the token cached before any invalidation; it is
		// returned unchanged when no refetch happens.
		TokenResp resp = new TokenResp();
		resp.setCode(DjangoConstant.DJANGO_OK);
		resp.setToken(token);
		if(forceUpdate){
			token = null;
		}
		/**
		 * 判断token的有效期，如果有效期距离现在时间的23小时以内则重新获取
		 */
		try{
			// Only a positive expire time is checked: 30 hours left keeps the token, while 20
			// hours (at most 23) drops it. A failure to read server time also drops it.
			if(null != token && token.getExpireTime() > 0 && ((token.getExpireTime() - djangoClient.getCorrectServerTime()) <=  TOKEN_EXPIRE_PERIOD_MILLS)){
				token = null;
			}
		}catch(DjangoClientException e){
			token = null;
		}
		if(token == null){
			//双层check
			synchronized(TokenApiImpl.class){
				if(token == null){
					// May return a failure with DJANGO_400, which then replaces the default
					// success answer.
					resp = doGetToken();
					//开启定时更新token
					if(taskRunning == false){
						if(getTokenTimer != null){
							getTokenTimer.cancel();
						}
						getTokenTimer = new Timer();
						// The first refresh runs five hours after scheduling, then every five
						// hours.
						getTokenTimer.schedule(new TokenTask(),TOKEN_REFRESH_PERIOD_MILLS,TOKEN_REFRESH_PERIOD_MILLS);
						taskRunning = true;
					}
				}
			}
			
		}
		
	
		return resp;
		
		
	}
	
	@Override
	public synchronized String getTokenString() throws DjangoClientException {
		String healthToken;
		// Reuse needs more than 23 hours left, the complement of the check in getToken, so exactly
		// 23 hours leads to a forced refetch.
		if (null != this.token && this.token.getExpireTime() > 0
				&& ((this.token.getExpireTime() - djangoClient.getCorrectServerTime()) >  TOKEN_EXPIRE_PERIOD_MILLS)) {
			healthToken = this.token.getToken();
		}else{
			TokenResp tokenRep = getToken(true);
			if(tokenRep.isSuccess()){
				healthToken = tokenRep.getToken().getToken();
			}else{
				// A failed refetch becomes an exception that carries the response code and
				// message.
				throw new DjangoClientException(String.format("errorCode:%s errorMsg:%s", tokenRep.getCode(), tokenRep.getMsg()));
			}
		}
		return healthToken;
	}

	private synchronized TokenResp doGetToken() {
		UTMini.sendUTData(UTMini.DJANGO_GETTOKEN);
		JSONObject jsonObject = new JSONObject();
		try {
			// Exceptions from building these parameters are ignored, so a partial object may still
			// be sent.
			jsonObject.put("token", AccountManager.getSuitableSessionId());
			jsonObject.put("cuuid", connectionManager.getCuuid());
			jsonObject.put("tokenType", "sessionId");
		} catch (JSONException e) {

		}
		CKLOG.Debug("django","params cuuid=" + connectionManager.getCuuid());
		
		CloudDataCenter cloudDataCenter = CloudDataCenter.instance();
		String response = cloudDataCenter.doRequestCloud(
				TargetConfig.getTargetName_handler(),
				"yunos.idc.django.token.get",
				jsonObject);
		
		// Only the response length is logged, not the body.
		CKLOG.Debug("django", "response length=" + (response == null ? 0 : response.length()));
		TokenResp tokenResp = new TokenResp();
		try {
			String token = "";
			JSONObject jsonObjectReslt = new JSONObject(response);
			int code = jsonObjectReslt.getInt("code");
			// Only code 0 counts as success.
			if(0 == code){
				JSONArray array = jsonObjectReslt.getJSONArray("values");
				String tempAppSecret = "";
				// An empty values array still succeeds, with an empty token string and the stored
				// secret left unchanged.
				if (null != array && array.length() > 0) {
					JSONObject tokenObject = array.getJSONObject(0);
					token = tokenObject.getString("djangoToken");
					tempAppSecret = tokenObject.getString("secret");
					//保存appSecret
					connectionManager.setAppSecret(tempAppSecret);
				}
				Token tk = new Token();
				tk.setToken(token);
				tokenResp.setToken(tk);
				this.token = tk;
				UTMini.sendUTData(UTMini.DJANGO_GETTOKEN_SUCCESS);
				return tokenResp;
			}
		} catch (JSONException e) {
			
		}
		// A nonzero code or unparsable JSON ends here, with the raw response as the message.
		tokenResp.setCode(DjangoConstant.DJANGO_400);
		tokenResp.setMsg(response);
		UTMini.sendUTData(UTMini.DJANGO_GETTOKEN_FAILED, DjangoConstant.DJANGO_400, response);
		return tokenResp;
	}

	/**
	 * Runs on the Timer thread; because doGetToken is synchronized on the instance, it waits for
	 * any running getToken call, and it updates the cache without a caller seeing the result.
	 */
	private class TokenTask extends TimerTask{

		@Override
		public void run() {
			doGetToken();
		}
		

	}


}
