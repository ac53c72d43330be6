package com.syderia.marathon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): mvn -B -q test -Dtest=StartApp. Starts the app under Robolectric as
 * a phone would (the MarathonApplication of the manifest, its services hosted, the cloud
 * replacement up), launches the launcher activity and prints each visible view with its id and
 * text. Left out of the default test run (pom: surefire excludes).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        App.start();
        Activity activity = App.launch();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(Screen.describe(activity));
    }
}
