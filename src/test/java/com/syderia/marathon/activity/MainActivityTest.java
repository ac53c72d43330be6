/*
 * Checks the main screen's three tabs and the profile tab's entries for an account with a bound
 * watch. setUp reaches the main screen through App.mainScreen, so every test starts on tab 0. tab
 * clicks a child of the tab widget and idles the main looper, so the switch is applied before any
 * view is checked. started reads the next started activity from the application's shadow.
 */
package com.syderia.marathon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syderia.aliwearapp.R;
import com.syderia.marathon.App;
import com.syderia.marathon.MarathonApplication;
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

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MarathonApplication app;
    Activity main;

    @Before
    public void setUp() throws Exception {
        app = App.start();
        main = App.mainScreen();
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    void tab(int index) {
        ((ViewGroup) main.findViewById(R.id.tab_widget)).getChildAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    boolean shown(int id) {
        // Null-safe: a view counts as shown only if it exists and it and all its parents are
        // visible.
        return main.findViewById(id) != null && main.findViewById(id).isShown();
    }

    Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Waits until the header picture is the account's avatar (64 pixels wide, the default 56). */
    void awaitAvatar(final int id) throws Exception {
        // Any other drawable type or bitmap width keeps the wait going.
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                Drawable header = ((ImageView) main.findViewById(id)).getDrawable();
                return header instanceof BitmapDrawable && ((BitmapDrawable) header).getBitmap().getWidth() == 64;
            }
        });
    }

    @Test
    public void theThreeTabsSwitchAndTheHeadersShowTheAvatar() throws Exception {
        assertTrue(shown(R.id.home_list));
        // The home tab's header and the profile tab's head each load the avatar, so each is
        // awaited separately.
        awaitAvatar(R.id.iv_header);

        tab(1);
        assertTrue(shown(R.id.tv_bind));
        assertFalse(shown(R.id.home_list));
        // With a watch bound, the device tab's label is the device_bind text.
        assertEquals(main.getString(R.string.device_bind), ((TextView) main.findViewById(R.id.tv_bind)).getText().toString());

        tab(2);
        assertTrue(shown(R.id.rl_about));
        assertFalse(shown(R.id.tv_bind));
        awaitAvatar(R.id.iv_head);

        tab(0);
        assertTrue(shown(R.id.home_list));
        assertFalse(shown(R.id.rl_about));
    }

    @Test
    public void theProfileTabOpensAboutAndProblemsOffersMailAndSignsOut() throws Exception {
        tab(2);

        main.findViewById(R.id.rl_about).performClick();
        Intent about = started();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        Activity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // The about screen is built from the captured intent so its toolbar title can be checked.
        assertEquals(main.getString(R.string.about), ((TextView) aboutScreen.findViewById(R.id.toolbar_title)).getText().toString());

        main.findViewById(R.id.rl_question).performClick();
        assertEquals(CommonProblemActivity.class.getName(), started().getComponent().getClassName());

        main.findViewById(R.id.rl_feedback).performClick();
        Intent chooser = started();
        // Feedback goes through a chooser that wraps a SENDTO intent with a mailto address.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@mail.example", mail.getDataString());

        main.findViewById(R.id.exit).performClick();
        // Confirming sign-out finishes the main screen, starts the login screen, signs the account
        // out and clears the device.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_left).performClick();
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return main.isFinishing();
            }
        });
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
        assertFalse(AccountManager.instance().isLogin());
        assertNull(app.device);
    }
}
