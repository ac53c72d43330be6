package com.yunos.cloudkit.django.config;

/**
 * Where the Django file server of each environment is. The address is read from the system
 * property cloudkit.django.server when set.
 */
public enum Env {
    ONLINE("http://127.0.0.1:8090");

    private final String defaultServer;

    Env(String defaultServer) {
        this.defaultServer = defaultServer;
    }

    public String getServer() {
        return System.getProperty("cloudkit.django.server", defaultServer);
    }
}
