package com.syderia.marathon;

import com.yunos.cloudkit.Host;
import com.yunos.cloudkit.cmns.CmnsProxy;
import com.yunos.cloudkit.devices.impl.DeviceManagerImpl;
import com.yunos.cloudkit.init.YunOSCloudKit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/**
 * The app for tests (@Config(application = TestApp.class)): it starts when the test has done the
 * host's part, as Robolectric would start it before the services it binds exist.
 */
public class TestApp extends MarathonApplication {
    private boolean hostReady;

    @Override
    public void onCreate() {
        if (hostReady) {
            super.onCreate();
        }
        hostReady = true;
    }

    /** A process start: the SDK's state in memory is gone, what it stored is kept. */
    public static MarathonApplication start() throws Exception {
        ReflectionHelpers.setStaticField(YunOSCloudKit.class, "sdk_inited", false);
        ReflectionHelpers.setStaticField(DeviceManagerImpl.class, "sInstance", null);
        Host.provideServices();
        MarathonApplication ma = (MarathonApplication) RuntimeEnvironment.getApplication();
        ma.onCreate();
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return YunOSCloudKit.hasInit("test") && CmnsProxy.instance().isCmnsConnected();
            }
        });
        return ma;
    }
}
