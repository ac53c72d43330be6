package com.yunos.cloudkit.django.config;

/**
 * The connection of one Django client: its HTTP client, the device it works for, the environment,
 * and the app secret its requests are signed with.
 */
public class ConnectionManager<T> {
    private final T connection;
    private final String cuuid;
    private final Env env;
    private volatile String appSecret;

    public ConnectionManager(T connection, String cuuid, Env env) {
        this.connection = connection;
        this.cuuid = cuuid;
        this.env = env;
    }

    public T getConnection() {
        return connection;
    }

    public String getCuuid() {
        return cuuid;
    }

    public Env getEnv() {
        return env;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }
}
