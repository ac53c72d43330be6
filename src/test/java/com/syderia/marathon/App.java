package com.syderia.marathon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.syderia.marathon.activity.LoginActivity;
import com.yunos.cloudkit.Host;
import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.init.CloudKitProfile;
import com.yunos.cloudkit.init.YunOSCloudKit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import standin.appserver.AppServer;
import standin.cloud.CloudServer;

/**
 * The app as its tests start it. Robolectric makes the real MarathonApplication from the manifest
 * and hosts the services it binds (robolectric.bindRealServices, set in the pom); the cloud
 * replacement and the app server replacement run on the loopback address.
 */
public final class App {
    public static final String CUUID = "CUUID-MW1-0001";

    /**
     * Starts the cloud and app server replacements and the app's SDK init, as a fresh process would
     * (the SDK keeps its init, and RequestURL its address, across the tests of one JVM), and waits
     * until the SDK is up.
     */
    public static MarathonApplication start() throws Exception {
        CloudServer.start();
        AppServer.start();
        com.syderia.marathon.api.RequestURL.requestURL = null;
        ReflectionHelpers.setStaticField(YunOSCloudKit.class, "sdk_inited", false);
        MarathonApplication app = (MarathonApplication) RuntimeEnvironment.getApplication();
        // Robolectric's own onCreate ran before the SDK's reinit, on the previous test's devices
        app.device = null;
        app.onCreate();
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return YunOSCloudKit.hasInit("App.start");
            }
        });
        return app;
    }

    /** Signs the account out if it is in, and unbinds the stand-in watch in the cloud. */
    public static void stop() throws Exception {
        if (AccountManager.instance().isLogin()) {
            Host.logout(AccountManager.instance());
        }
        CloudServer.cloud().bindDevice(CUUID, null);
    }

    /** Launches the manifest's launcher activity. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, launch).setup().get();
    }

    /** Waits until the app starts an activity and launches it. */
    public static Activity next() throws Exception {
        final Intent[] started = new Intent[1];
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return started[0] != null;
            }
        });
        Class<? extends Activity> cls = Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, started[0]).setup().get();
    }

    /** Signs in, binds the stand-in watch to the account in the cloud and opens the main tabs. */
    public static Activity mainScreen() throws Exception {
        Host.login(AccountManager.instance());
        CloudServer.cloud().bindDevice(CUUID, CloudKitProfile.getKp());
        Activity login = launch();
        if (!(login instanceof LoginActivity)) {
            throw new IllegalStateException(login.toString());
        }
        return next();
    }
}
