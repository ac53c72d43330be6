/*
 * Checks the login screen's states. Signed out, it shows the login button. Signed in with no
 * watch, it shows the scan layout; with a watch, it moves on to the main tabs. After a failed
 * sync, it offers a re-sync button. Host.await with the shown condition waits for each visibility
 * switch that happens after a click or setup. setUp supplies the MarathonApplication whose user
 * and device fields are asserted, and App.stop runs after each test.
 */
package com.syderia.marathon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.syderia.aliwearapp.R;
import com.syderia.marathon.App;
import com.syderia.marathon.MarathonApplication;
import com.syderia.marathon.hidetools.ActivityTools;
import com.yunos.cloudkit.Host;
import com.yunos.cloudkit.account.api.AccountManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import standin.signin.SignIn;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    MarathonApplication app;

    @Before
    public void setUp() throws Exception {
        app = App.start();
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    /**
     * Builds a condition for Host.await that holds once the view with this id is VISIBLE; it looks
     * the view up afresh on each call.
     */
    static Callable<Boolean> shown(final Activity activity, final int id) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(id).getVisibility() == View.VISIBLE;
            }
        };
    }

    @Test
    public void aCancelledPressLeavesTheLoginButtonOpaque() throws Exception {
        View button = App.launch().findViewById(R.id.bt_login);
        // A press followed by a cancel, with no up event, must leave the button at full alpha; the
        // assert allows no tolerance.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        assertEquals(1.0f, button.getAlpha(), 0);
    }

    @Test
    public void theLoginScreenShowsTheLoginButton() throws Exception {
        Activity login = App.launch();

        assertTrue(login instanceof LoginActivity);
        assertEquals(View.VISIBLE, login.findViewById(R.id.bt_login).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.layout_scanf).getVisibility());
    }

    @Test
    public void signInSyncsAndWithNoWatchAsksToScanOne() throws Exception {
        Activity login = App.launch();
        login.findViewById(R.id.bt_login).performClick();

        Host.await(shown(login, R.id.layout_scanf));
        assertTrue(AccountManager.instance().isLogin());
        // The signed-in user's id must equal the sign-in service's user.id setting.
        assertEquals(SignIn.setting("user.id"), app.user.getUserId());
        assertEquals(View.GONE, login.findViewById(R.id.bt_login).getVisibility());
        assertNull(app.device);
    }

    @Test
    public void signInWithAWatchBoundInTheCloudOpensTheMainTabs() throws Exception {
        Activity main = App.mainScreen();

        assertTrue(main instanceof MainActivity);
        assertEquals(App.CUUID, app.device.getCuuid());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_widget).getVisibility());
    }

    @Test
    public void aFailedSyncOffersReSyncWhichThenSucceeds() throws Exception {
        Host.login(AccountManager.instance());
        // The cloud URL comes from a system property. Pointing it at port 1 on localhost makes the
        // sync fail, and the finally restores the saved value so the re-sync can succeed.
        String cloud = System.getProperty("standin.cloud.url");
        System.setProperty("standin.cloud.url", "http://127.0.0.1:1");
        Activity login;
        try {
            login = App.launch();
            Host.await(shown(login, R.id.bt_reset_sync_device));
        } finally {
            System.setProperty("standin.cloud.url", cloud);
        }

        // The re-sync runs with the restored URL, so the screen moves to the scan prompt and hides
        // the re-sync button.
        login.findViewById(R.id.bt_reset_sync_device).performClick();

        Host.await(shown(login, R.id.layout_scanf));
        assertEquals(View.GONE, login.findViewById(R.id.bt_reset_sync_device).getVisibility());
    }

    @Test
    public void signOutThroughTheDialogShowsTheLoginButtonAgain() throws Exception {
        Activity login = App.launch();
        login.findViewById(R.id.bt_login).performClick();
        Host.await(shown(login, R.id.layout_scanf));

        login.findViewById(R.id.bt_logout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The sign-out dialog's left button confirms.
        dialog.findViewById(R.id.dialog_btn_left).performClick();

        Host.await(shown(login, R.id.bt_login));
        assertFalse(AccountManager.instance().isLogin());
        assertEquals(View.GONE, login.findViewById(R.id.layout_scanf).getVisibility());
    }

    @Test
    public void nineTapsOnTheLogoOpenTheHiddenTools() throws Exception {
        Activity login = App.launch();
        View logo = login.findViewById(R.id.img_yunos_logo);
        // Eight taps open nothing; the ninth opens the tools screen.
        for (int i = 0; i < 8; i++) {
            logo.performClick();
        }
        assertNull(shadowOf(login).getNextStartedActivity());

        logo.performClick();

        Intent tools = shadowOf(login).getNextStartedActivity();
        assertEquals(ActivityTools.class.getName(), tools.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(ActivityTools.class, tools).setup().get();
        assertTrue(screen.findViewById(R.id.tools_bt_scan_code).isShown());
    }
}
