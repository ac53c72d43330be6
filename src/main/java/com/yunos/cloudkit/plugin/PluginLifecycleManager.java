/*
 * Plugin lifecycle hooks for CloudKit. start reads the YunOSConfig plugin setting and, if it is
 * present, fetches the RPC service and two session services from the app context. It then
 * registers a CloudDataCenter built on that RPC service. The session services are kept in static
 * fields so other code can read them through the static getters after start has run; until then
 * both getters return null. The registration handle is kept per instance so that stop can
 * unregister the service. syncStart does no work.
 */
package com.yunos.cloudkit.plugin;

import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.message.Message;
import com.alibaba.sdk.android.plugin.PluginContext;
import com.alibaba.sdk.android.plugin.PluginLifecycleAdapter;
import com.alibaba.sdk.android.plugin.PluginLifecycleException;
import com.alibaba.sdk.android.plugin.PluginSyncLifecycleAdapter;
import com.alibaba.sdk.android.registry.ServiceRegistration;
import com.alibaba.sdk.android.rpc.RpcService;
import com.alibaba.sdk.android.session.SessionService;
import com.alibaba.sdk.android.trace.AliSDKLogger;
import com.yunos.cloudkit.cloud.impl.CloudDataCenter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 插件生命周期管理
 */
public class PluginLifecycleManager implements PluginLifecycleAdapter , PluginSyncLifecycleAdapter{

    /**
     * Set only by a successful start; it stays null otherwise, which is why stop checks it.
     */
    private ServiceRegistration serviceRegistration;
    /**
     * Static, so each start call overwrites the values left by any earlier start.
     */
    private static SessionService sessionService;
    private static SessionService openAccountSessionService;

    public static SessionService getSessionService(){
        return sessionService;
    }

    public static SessionService getOpenAccountSessionService(){
        return openAccountSessionService;
    }
    
    @Override
    public void syncStart(AppContext appContext,
            PluginContext pluginContext)
            throws PluginLifecycleException {
        
    }

    @Override
    public void start(AppContext appContext, PluginContext pluginContext)
            throws PluginLifecycleException {

        // 获取插件配置信息，如果配置缺失，记录日志并抛出异常
        String myConfig = pluginContext.getPluginConfigurations().getStringValue("YunOSConfig");

        // A missing config aborts start before any service is fetched or registered, so the static
        // session fields keep their previous values.
        if (myConfig == null) {
            Message invaludMyConfigMessage = Message.create(99999);
            AliSDKLogger.log("myPlugin", invaludMyConfigMessage);
            throw new PluginLifecycleException(invaludMyConfigMessage);
        } else {
            // 获取rpc服务和会话服务，并注册CloudDataCenter服务
            RpcService rpcService = appContext.getService(RpcService.class, null);
            sessionService = appContext.getService(SessionService.class);
            Map<String, String> scopeMap = new HashMap<String, String>();
            scopeMap.put("scope", "OpenAccount");
            // The second session service is looked up with an OpenAccount scope filter, passed as
            // a read-only map.
            openAccountSessionService = appContext.getService(SessionService.class, Collections.unmodifiableMap(scopeMap));
            CloudDataCenter cdc = new CloudDataCenter(rpcService);
            // The single-entry property map flags the registered CloudDataCenter with $isv_scope$
            // set to true.
            serviceRegistration = appContext.registerService(new Class[] { CloudDataCenter.class },
                    cdc, Collections.singletonMap("$isv_scope$", "true"));
        }
    }

    @Override
    public void stop(AppContext appContext, PluginContext pluginContext)
            throws PluginLifecycleException {
        // Covers stop being called without a prior successful start.
        if (serviceRegistration != null) {
            serviceRegistration.unregister();
        }
    }
}
