// Stand-in for the Alibaba SDK (sign-in, RPC, plugins): only the members the app calls.
package com.alibaba.sdk.android.session.model;

/**
 * Holds the values passed to its constructor; isLogin answers true whatever they are.
 */
public class Session {
    private final String mUserId;
    private final long mLoginTime;
    private final User mUser;
    private final String mAuthorizationCode;

    public Session(String userId, long loginTime, User user, String authorizationCode) {
        mUserId = userId;
        mLoginTime = loginTime;
        mUser = user;
        mAuthorizationCode = authorizationCode;
    }

    public String getUserId() {
        return mUserId;
    }

    public Boolean isLogin() {
        return Boolean.TRUE;
    }

    public Long getLoginTime() {
        return mLoginTime;
    }

    public User getUser() {
        return mUser;
    }

    public String getAuthorizationCode() {
        return mAuthorizationCode;
    }
}
