package com.yunos.cloudkit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.callback.InitResultCallback;
import com.yunos.baseservice.cmns_client.client.CmnsService;
import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.cmns.CmnsBridgeService;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceManager;
import com.yunos.cloudkit.init.CloudKitProfile;
import com.yunos.cloudkit.init.CloudKitResultCallback;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.cloud.CloudServer;

/**
 * Does the host's part for the SDK tests: starts the cloud replacement, creates the two services
 * and answers their binds (Robolectric binds none by itself), and waits for background work.
 */
public final class Host {
    public static final String YUNOS_KEY = "yunos-app-key";
    public static final String TAE_KEY = "tae-app-key";
    public static final String SECRET = "yunos-app-secret";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates the push-channel services and lets binds to them connect. */
    public static void provideServices() throws Exception {
        CloudServer.start();
        Application app = app();
        ShadowApplication shadow = shadowOf(app);
        ComponentName bridge = new ComponentName(app, CmnsBridgeService.class);
        ComponentName cmns = new ComponentName(app, CmnsService.class);
        shadow.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, CmnsBridgeService.class).setAction("com.yunos.cloudkit.cmns.CmnsBridgeService"), bridge,
                Robolectric.setupService(CmnsBridgeService.class).onBind(null));
        shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cmns), cmns,
                Robolectric.setupService(CmnsService.class).onBind(null));
    }

    /** Push channel and SDK started as the app starts them; returns when both are up. */
    public static void startSdk() throws Exception {
        provideServices();
        final AtomicBoolean cmns = new AtomicBoolean();
        final AtomicBoolean sdk = new AtomicBoolean();
        CloudKitProfile.instance().initCloudKitProfile(YUNOS_KEY, TAE_KEY, SECRET, true, app(), new CloudKitResultCallback() {
            public void onFailure(String message, int code) {
            }

            public void onSuccess() {
                cmns.set(true);
            }
        });
        AlibabaSDK.setProperty("CloudKit", "YunOSConfig", "this is CloudKit config value");
        AlibabaSDK.asyncInit(app(), new InitResultCallback() {
            public void onFailure(int code, String msg) {
            }

            public void onSuccess() {
                sdk.set(true);
            }
        });
        await(new Callable<Boolean>() {
            public Boolean call() {
                return cmns.get() && sdk.get();
            }
        });
    }

    public static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Idles the main looper until cond holds (at most 10 s). */
    public static void await(Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) {
                return;
            }
            Thread.sleep(25);
        }
        assertTrue("timed out", cond.call());
    }

    /** Whether the timer was cancelled (it then takes no task). */
    public static boolean cancelled(Timer timer) {
        try {
            timer.schedule(new TimerTask() {
                public void run() {
                }
            }, 60000);
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    /** Signs in through the given manager and waits for the outcome. */
    public static int login(AccountManager manager) throws Exception {
        Login login = new Login();
        manager.setLoginListener(login);
        manager.login(activity());
        await(login.done());
        return login.result;
    }

    /** Signs out as the app does (logout, then the listener) and waits for the outcome. */
    public static int logout(AccountManager manager) throws Exception {
        Login logout = new Login();
        manager.logout(activity());
        manager.setLogoutListener(logout);
        await(logout.done());
        return logout.result;
    }

    /** Connects to the device and waits for the state it reaches. */
    public static int connect(Device device) throws Exception {
        Reply connect = new Reply();
        device.getDefaultDeviceConnection().connectToDevice(connect);
        return connect.await();
    }

    /** Binds the device to the account and waits for the outcome. */
    public static int bind(Device device) throws Exception {
        Reply bind = new Reply();
        device.getDeviceBinder().bindDevice(device.getDefaultDeviceConnection(), bind);
        return bind.await();
    }

    /** Syncs the bound-device list from the cloud and waits for the outcome. */
    public static int sync() throws Exception {
        Reply sync = new Reply();
        DeviceManager.instance().SyncDeviceList(sync);
        return sync.await();
    }

    /** A login listener that records its outcome. */
    public static class Login implements AccountManager.LoginListener, AccountManager.LogoutListener {
        public volatile Integer result = null;

        public void onLoginSuccess() {
            result = 0;
        }

        public void onLoginFailed(int errCode, String errMsg) {
            result = errCode;
        }

        public void onLogoutSuccess() {
            result = 0;
        }

        public void onLogoutFailed(int errCode, String errMsg) {
            result = errCode;
        }

        public Callable<Boolean> done() {
            return new Callable<Boolean>() {
                public Boolean call() {
                    return result != null;
                }
            };
        }
    }
}
