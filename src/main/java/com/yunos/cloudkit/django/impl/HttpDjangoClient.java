/*
 * Builds one pooled HTTP client, with its token and file APIs around a shared ConnectionManager,
 * then signs and sends requests for them. execute gets the token string from TokenApi and the time
 * from getCorrectServerTime, sets four headers and passes the request to the pooled client. The
 * first time lookup reads the server clock and keeps only an offset, stored through
 * onGotServerTime, which later calls add to the local clock. release drains a download's entity so
 * its pooled connection is returned.
 */
package com.yunos.cloudkit.django.impl;

import com.yunos.cloudkit.django.DjangoClient;
import com.yunos.cloudkit.django.api.impl.FileApi;
import com.yunos.cloudkit.django.api.impl.FileApiImpl;
import com.yunos.cloudkit.django.api.impl.OnGotServerTimeListener;
import com.yunos.cloudkit.django.api.impl.TokenApi;
import com.yunos.cloudkit.django.api.impl.TokenApiImpl;
import com.yunos.cloudkit.django.config.ConnectionManager;
import com.yunos.cloudkit.django.config.Env;
import com.yunos.cloudkit.django.exception.DjangoClientException;
import com.yunos.cloudkit.django.module.resp.FilesDownResp;
import com.yunos.cloudkit.tools.CKLOG;

import java.io.IOException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The Django client on Apache HttpClient. Every request carries the service token, the corrected
 * server time, the kp and a signature: hex HMAC-SHA256, keyed by the app secret, of
 * "METHOD\nPATH?QUERY\nTIME\nTOKEN".
 */
public class HttpDjangoClient implements DjangoClient, OnGotServerTimeListener {
    private static final String TAG = "django";
    /**
     * Handed to both APIs, so they share this client, device, environment and the app secret that
     * sign reads on every request.
     */
    private final ConnectionManager<HttpClient> connectionManager;
    private final TokenApi tokenApi;
    private final FileApi fileApi;
    private final String kp;
    /**
     * Server time minus local time in milliseconds; e.g. server 1,000,500 read at local 1,000,000
     * stores 500, so local 1,002,000 later reports 1,002,500.
     */
    private volatile long serverTimeOffset;
    /**
     * Stays false until an offset is stored, so each getCorrectServerTime call asks the server
     * again until one read succeeds.
     */
    private volatile boolean gotServerTime = false;

    private HttpDjangoClient(String cuuid, String kp, Env env) {
        this.kp = kp;
        // Plain HTTP only: the file service is reached by http, and the default TLS set-up of
        // HttpClient clashes with the platform's own org.apache.http.conn.ssl classes.
        HttpClient client = HttpClients.custom().setConnectionManager(new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build();
        connectionManager = new ConnectionManager<HttpClient>(client, cuuid, env);
        tokenApi = new TokenApiImpl(this, connectionManager, this);
        fileApi = new FileApiImpl(this, connectionManager);
    }

    /**
     * A new client for the device, made at timeMillis.
     */
    public static DjangoClient regeisterClient(String cuuid, String timeMillis, String kp, Env env) {
        // timeMillis is only logged; nothing keeps it.
        CKLOG.Debug(TAG, "register client cuuid=" + cuuid + ";time=" + timeMillis + ";env=" + env);
        return new HttpDjangoClient(cuuid, kp, env);
    }

    @Override
    public FileApi getFileApi() {
        return fileApi;
    }

    @Override
    public HttpResponse execute(HttpUriRequest request) throws IOException, DjangoClientException {
        // Token and time are both fetched before any header is set, so a DjangoClientException
        // from either leaves the request unsent.
        String token = tokenApi.getTokenString();
        String time = String.valueOf(getCorrectServerTime());
        // The raw, still-encoded path, plus ?query only when there is one; e.g. /files/a%20b?id=7
        // signs as written, and /time signs as /time.
        String uri = request.getURI().getRawPath()
                + (request.getURI().getRawQuery() == null ? "" : "?" + request.getURI().getRawQuery());
        request.setHeader("X-Django-Token", token);
        request.setHeader("X-Django-Time", time);
        request.setHeader("X-Django-Kp", kp == null ? "" : kp);
        // Uses the same time and token strings as the headers above, so the signed text and the
        // headers agree.
        request.setHeader("X-Django-Sign", sign(connectionManager.getAppSecret(),
                request.getMethod() + "\n" + uri + "\n" + time + "\n" + token));
        // The caller must consume the response entity, as release does for downloads, or its
        // pooled connection stays leased.
        return connectionManager.getConnection().execute(request);
    }

    @Override
    public void release(FilesDownResp resp) {
        // A null resp, or one that never got an HTTP response, is skipped, so release may follow
        // any download result.
        if (resp != null && resp.getResp() != null) {
            EntityUtils.consumeQuietly(resp.getResp().getEntity());
        }
    }

    /**
     * The server's clock is read once (GET /time, unsigned); later calls add the offset found
     * then to the local time.
     */
    @Override
    public long getCorrectServerTime() throws DjangoClientException {
        if (!gotServerTime) {
            try {
                // Sent directly rather than through execute, which itself needs this time to sign.
                HttpResponse response = connectionManager.getConnection().execute(
                        new HttpGet(connectionManager.getEnv().getServer() + "/time"));
                // Expects a JSON body whose time field holds the server clock in milliseconds.
                onGotServerTime(new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8")).getLong("time"));
            } catch (Exception e) {
                throw new DjangoClientException("no server time: " + e);
            }
        }
        return System.currentTimeMillis() + serverTimeOffset;
    }

    @Override
    public void onGotServerTime(long serverTime) {
        serverTimeOffset = serverTime - System.currentTimeMillis();
        // Set after the offset; both fields are volatile, so a thread that sees true also sees the
        // new offset.
        gotServerTime = true;
    }

    private static String sign(String secret, String text) throws DjangoClientException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec((secret == null ? "" : secret).getBytes("UTF-8"), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes("UTF-8"))) {
                // b & 0xff maps the signed byte to 0..255 so %02x gives two digits, e.g. -1 to ff
                // and 10 to 0a; the 32-byte MAC gives 64 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new DjangoClientException("cannot sign: " + e);
        }
    }
}
