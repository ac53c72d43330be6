package com.yunos.cloudkit.django.module;

/**
 * A Django service token. An expire time of 0 means none is known.
 */
public class Token {
    private String token;
    private long expireTime;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getExpireTime() {
        return expireTime;
    }
}
