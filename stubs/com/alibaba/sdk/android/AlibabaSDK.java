// Stand-in for the Alibaba SDK (sign-in, RPC, plugins): only the members the app calls.
package com.alibaba.sdk.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.callback.InitResultCallback;
import com.alibaba.sdk.android.login.LoginService;
import com.alibaba.sdk.android.openaccount.OpenAccountService;
import com.alibaba.sdk.android.openaccount.ui.OpenAccountUIService;
import com.alibaba.sdk.android.plugin.PluginConfigurations;
import com.alibaba.sdk.android.plugin.PluginContext;
import com.alibaba.sdk.android.plugin.PluginLifecycleAdapter;
import com.alibaba.sdk.android.plugin.PluginSyncLifecycleAdapter;
import com.alibaba.sdk.android.rpc.RpcService;
import com.alibaba.sdk.android.session.SessionService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.signin.SignIn;

/**
 * The SDK entry point. asyncInit registers the SDK's own services at once, then starts the plugins
 * the app declares in its manifest (meta-data "com.alibaba.sdk.android.plugin.NAME" = class) on a
 * worker thread and calls back on the main thread.
 */
public class AlibabaSDK {
    private static final String TAG = "AlibabaSDK";
    private static final String PLUGIN_PREFIX = "com.alibaba.sdk.android.plugin.";
    private static final AppContext APP_CONTEXT = new AppContext();
    private static final Map<String, Map<String, String>> PROPERTIES = new HashMap<String, Map<String, String>>();
    private static final CountDownLatch INITED = new CountDownLatch(1);
    private static boolean sServicesRegistered = false;

    public static void turnOnDebug() {
        Log.d(TAG, "debug on");
    }

    public static synchronized void setProperty(String plugin, String key, String value) {
        if (!PROPERTIES.containsKey(plugin)) {
            PROPERTIES.put(plugin, new HashMap<String, String>());
        }
        PROPERTIES.get(plugin).put(key, value);
    }

    public static <T> T getService(Class<T> type) {
        return APP_CONTEXT.getService(type);
    }

    /** Waits up to timeoutMs for an init to finish; true when one has. */
    public static boolean awaitInit(long timeoutMs) throws InterruptedException {
        return INITED.await(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public static synchronized void asyncInit(Context context, final InitResultCallback callback) {
        if (!sServicesRegistered) {
            sServicesRegistered = true;
            APP_CONTEXT.registerService(new Class[] {LoginService.class}, new LoginService(), null);
            APP_CONTEXT.registerService(new Class[] {SessionService.class}, new SessionService(SignIn.TAOBAO), null);
            APP_CONTEXT.registerService(new Class[] {SessionService.class}, new SessionService(SignIn.OPEN),
                    Collections.singletonMap("scope", "OpenAccount"));
            APP_CONTEXT.registerService(new Class[] {RpcService.class}, new RpcService(), null);
            APP_CONTEXT.registerService(new Class[] {OpenAccountService.class}, new OpenAccountService(), null);
            APP_CONTEXT.registerService(new Class[] {OpenAccountUIService.class}, new OpenAccountUIService(), null);
        }
        final Map<String, Object> plugins = new HashMap<String, Object>();
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            for (String key : meta != null ? meta.keySet() : Collections.<String>emptySet()) {
                if (key.startsWith(PLUGIN_PREFIX)) {
                    String name = key.substring(PLUGIN_PREFIX.length());
                    Object plugin = Class.forName(meta.getString(key)).newInstance();
                    if (plugin instanceof PluginSyncLifecycleAdapter) {
                        ((PluginSyncLifecycleAdapter) plugin).syncStart(APP_CONTEXT, pluginContext(name));
                    }
                    plugins.put(name, plugin);
                }
            }
        } catch (final Exception e) {
            fail(callback, e);
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    for (Map.Entry<String, Object> p : plugins.entrySet()) {
                        ((PluginLifecycleAdapter) p.getValue()).start(APP_CONTEXT, pluginContext(p.getKey()));
                    }
                } catch (Exception e) {
                    fail(callback, e);
                    return;
                }
                INITED.countDown();
                SignIn.later(new Runnable() {
                    public void run() {
                        callback.onSuccess();
                    }
                });
            }
        }).start();
    }

    private static synchronized PluginContext pluginContext(String name) {
        Map<String, String> values = PROPERTIES.get(name);
        return new PluginContext(new PluginConfigurations(
                values != null ? new HashMap<String, String>(values) : new HashMap<String, String>()));
    }

    private static void fail(final InitResultCallback callback, final Exception e) {
        Log.e(TAG, "init failed", e);
        SignIn.later(new Runnable() {
            public void run() {
                callback.onFailure(ResultCode.SYSTEM_EXCEPTION.code, String.valueOf(e.getMessage()));
            }
        });
    }
}
