/*
 * Base of the Django API implementations. It holds the client that executes requests and the
 * connection manager, whose environment supplies the server address for FileApiImpl.
 */
package com.yunos.cloudkit.django.api.impl;

import com.yunos.cloudkit.django.DjangoClient;
import com.yunos.cloudkit.django.config.ConnectionManager;

import org.apache.http.client.HttpClient;

public abstract class AbstractApiImpl {
    protected DjangoClient djangoClient;
    protected ConnectionManager<HttpClient> connectionManager;

    public AbstractApiImpl(DjangoClient djangoClient, ConnectionManager<HttpClient> connectionManager) {
        this.djangoClient = djangoClient;
        this.connectionManager = connectionManager;
    }
}
