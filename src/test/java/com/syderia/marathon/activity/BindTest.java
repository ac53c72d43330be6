/*
 * Exercises binding and unbinding a watch across the login screen, the confirm screen and the main
 * screen's device tab. The helpers chain together: login signs in and waits for the scan prompt,
 * confirm scans the QR URL and presses bind, and bind waits for the confirm screen to finish, then
 * resumes login to reach the next screen. showDeviceTab opens the second tab and waits for a phone
 * number to show. The assertions read the device, user, iccid and phoneNum fields of the
 * MarathonApplication that App.start returns. To make the cloud refuse, tests first bind the watch
 * to another account.
 */
package com.syderia.marathon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syderia.aliwearapp.R;
import com.syderia.marathon.App;
import com.syderia.marathon.MarathonApplication;
import com.syderia.marathon.model.User;
import com.yunos.cloudkit.Host;
import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.scan.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import standin.cloud.CloudServer;
import standin.watch.Watch;

/**
 * Binding the stand-in watch by its QR code from the login screen, the watch's info in the cloud
 * (which the watch stores there when it is bound) at the next start, and the device tab with its
 * unbinding.
 */
@RunWith(RobolectricTestRunner.class)
public class BindTest {
    /**
     * An http URL whose sn and id query values are what the confirm screen shows as SN and IMEI.
     */
    static final String URL_QR = "http://qr.syderia.example/watch?sn=SN0001&id=860000000000001&mid=1021";
    /**
     * The SIM code that the device tab shows once the watch's record has been read from the cloud.
     */
    static final String ICCID = "8986011600000000001";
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
     * A condition for Host.await; a finishing confirm screen is the sign that the bind succeeded,
     * while a refused bind leaves it open.
     */
    static Callable<Boolean> finishing(final Activity activity) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        };
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The login screen of the signed-in account with no watch: the scan prompt. */
    static ActivityController<LoginActivity> login() throws Exception {
        Host.login(AccountManager.instance());
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        // Sign-in syncs after setup returns; the scan layout turning visible means the account was
        // found to have no watch.
        Host.await(LoginActivityTest.shown(login.get(), R.id.layout_scanf));
        return login;
    }

    /** Scans the watch's QR code and confirms; gives the confirm screen. */
    static BindConfirmActivity confirm(ActivityController<LoginActivity> login) throws Exception {
        login.get().findViewById(R.id.bt_scan_code).performClick();
        // Scanner.scan delivers the text to the login screen as its scan result, and for a watch
        // URL the login screen then starts the confirm screen.
        Scanner.scan(login.get(), URL_QR);
        Intent confirm = shadowOf(login.get()).getNextStartedActivity();
        assertEquals(BindConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        BindConfirmActivity bind = Robolectric.buildActivity(BindConfirmActivity.class, confirm).setup().get();
        // The confirm screen shows the sn and id values parsed from the URL.
        assertEquals("SN: SN0001", text(bind, R.id.tv_bind_sn));
        assertEquals("IMEI: 860000000000001", text(bind, R.id.tv_bind_imei));

        bind.findViewById(R.id.bt_bind).performClick();
        return bind;
    }

    /** Binds the watch from the login screen and returns to it; gives the next screen. */
    static Activity bind(ActivityController<LoginActivity> login) throws Exception {
        // Once the confirm screen finishes, pausing and resuming the login screen lets it react to
        // the new binding; App.next then returns the screen it started.
        Host.await(finishing(confirm(login)));
        login.pause().resume();
        return App.next();
    }

    /** The main screen of a watch bound earlier, whose info is in the cloud; its device tab. */
    Activity deviceTab() throws Exception {
        // App.mainScreen reaches the main screen of an account whose watch is already bound in the
        // cloud; waiting on app.iccid lets the cloud record arrive before the tab opens.
        Activity main = App.mainScreen();
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return app.iccid != null;
            }
        });
        showDeviceTab(main, "13800000001");
        return main;
    }

    /** Opens the device tab and waits until it shows this phone number. */
    static void showDeviceTab(final Activity main, final String phone) throws Exception {
        ((ViewGroup) main.findViewById(R.id.tab_widget)).getChildAt(1).performClick();
        // The phone number is filled in later, so the tab counts as shown only once the number
        // matches.
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return phone.equals(text(main, R.id.tv_phone_number));
            }
        });
    }

    /** Confirms unbinding in the device tab's dialog. */
    static void unbind(Activity main) {
        main.findViewById(R.id.tv_bind).performClick();
        // The dialog's right button confirms the unbind.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_right).performClick();
    }

    static Callable<Boolean> toast(final String prefix) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Checks only the latest toast and matches by prefix, so a failure toast may carry
                // extra text after the fixed message.
                return ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(prefix);
            }
        };
    }

    @Test
    public void theScannedWatchIsBoundOnConfirmAndTheMainTabsOpen() throws Exception {
        Activity main = bind(login());

        assertTrue(main instanceof MainActivity);
        // The bound device carries App.CUUID, and the user holds the sn and IMEI parsed from the
        // QR URL.
        assertEquals(App.CUUID, app.device.getCuuid());
        assertEquals("SN0001", app.user.getSn());
        assertEquals("860000000000001", app.user.getImei());
    }

    @Test
    public void aJsonOrMacCodeIsRefusedAndACancelledScanChangesNothing() throws Exception {
        LoginActivity login = login().get();
        String refused = login.getString(R.string.bind_error_please_use_marathon_watch);
        // A JSON object and a MAC-style address both get the same refusal toast and start no
        // screen.
        for (String code : new String[] {"{\"mid\":1021,\"id\":\"860000000000001\"}", "00:11:22:AA:BB:CC"}) {
            login.findViewById(R.id.bt_scan_code).performClick();
            Scanner.scan(login, code);
            assertEquals(refused, ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(login).getNextStartedActivity());
        }
        // Clearing the toasts lets the cancelled scan be checked for showing none at all.
        ShadowToast.reset();

        login.findViewById(R.id.bt_scan_code).performClick();
        // A null scan result acts as a cancel: no toast, no screen and no change to user or
        // device, and the scan prompt stays visible.
        Scanner.scan(login, null);

        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(app.user.getSn());
        assertNull(app.device);
        assertEquals(View.VISIBLE, login.findViewById(R.id.layout_scanf).getVisibility());
    }

    @Test
    public void afterTheQrBindAndAtTheNextStartTheDeviceTabShowsTheWatchsSimCard() throws Exception {
        Activity main = bind(login());
        // right after the bind the app knows the scanned sn and IMEI: the number is looked up by the IMEI
        showDeviceTab(main, "13800000001");
        // Right after the bind no SIM code is known yet, so the serial field shows a dash.
        assertEquals("-", text(main, R.id.tv_serial_number));
        assertEquals("860000000000001", text(main, R.id.tv_imei));

        // a new process: the app knows the account only, and reads the watch's record from the cloud
        app.device = null;
        app.user = new User();
        app.iccid = null;
        app.phoneNum = null;
        // Only creating the login screen, with no click, leads on to the main screen, because the
        // account is still signed in.
        Robolectric.buildActivity(LoginActivity.class).setup();
        main = App.next();
        assertTrue(main instanceof MainActivity);
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return app.iccid != null;
            }
        });
        showDeviceTab(main, "13800000001");
        // The SIM code, sn and phone number now come from the cloud record rather than from the
        // scan.
        assertEquals(ICCID, text(main, R.id.tv_serial_number));
        assertEquals("860000000000001", text(main, R.id.tv_imei));
        assertEquals("SN0001", app.user.getSn());
        assertEquals("13800000001", app.phoneNum);
    }

    @Test
    public void theDeviceTabShowsTheWatchAndUnbindsItThroughItsDialog() throws Exception {
        Activity main = deviceTab();

        assertEquals(main.getString(R.string.device_bind), text(main, R.id.tv_bind));
        assertEquals(ICCID, text(main, R.id.tv_serial_number));
        assertEquals("860000000000001", text(main, R.id.tv_imei));

        // Counts the watch's received messages first, so that told.get(before) is the message the
        // unbind sends.
        int before = Watch.byCuuid(App.CUUID).received().size();
        unbind(main);
        final String sure = main.getString(R.string.sure);
        // The unbind ends in an AlertDialog whose positive button reads sure, so waiting for that
        // dialog also waits for the cloud's answer.
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                Dialog note = ShadowDialog.getLatestDialog();
                return note instanceof AlertDialog && note.isShowing()
                        && sure.equals(((AlertDialog) note).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            }
        });
        List<JSONObject> told = Watch.byCuuid(App.CUUID).received();
        // The watch gets the SUNBIND command inside the message's content object.
        assertEquals("SUNBIND", told.get(before).getJSONObject("content").getString("cmd"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click's posted work; afterwards the main screen finishes, the device,
        // iccid and IMEI are cleared, and the login screen shows the scan prompt.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(main.isFinishing());
        assertNull(app.device);
        assertNull(app.iccid);
        assertNull(app.user.getImei());
        Activity login = App.next();
        assertTrue(login instanceof LoginActivity);
        Host.await(LoginActivityTest.shown(login, R.id.layout_scanf));
    }

    @Test
    public void withNoWatchTheDeviceTabsLabelSaysUnboundAndOpensNoDialog() throws Exception {
        Activity main = App.mainScreen();
        // Clearing the device before the tab opens makes the tab render the unbound label.
        app.device = null;
        ((ViewGroup) main.findViewById(R.id.tab_widget)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.device_unbind), text(main, R.id.tv_bind));

        Dialog before = ShadowDialog.getLatestDialog();
        main.findViewById(R.id.tv_bind).performClick();
        // The latest dialog is the same object as before, so the tap opened no dialog.
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aWatchBoundToAnotherAccountIsNotBoundAndStaysOnTheConfirmScreen() throws Exception {
        // Binding the watch to another account's key first makes the cloud refuse this account's
        // bind.
        CloudServer.cloud().bindDevice(App.CUUID, "kp-of-another-account");
        BindConfirmActivity bind = confirm(login());

        // A refused bind shows the bind_fail toast, leaves app.device null and keeps the confirm
        // screen open.
        Host.await(toast(bind.getString(R.string.bind_fail)));
        assertNull(app.device);
        assertFalse(bind.isFinishing());
    }

    @Test
    public void anUnbindTheCloudRefusesKeepsTheWatch() throws Exception {
        Activity main = deviceTab();
        // Same refusal setup as above, applied after the tab has shown the bound watch.
        CloudServer.cloud().bindDevice(App.CUUID, "kp-of-another-account");

        unbind(main);

        // A refused unbind shows its toast and leaves the device, the iccid and the main screen as
        // they were.
        Host.await(toast(main.getString(R.string.unbind_inWatch_failed)));
        assertEquals(App.CUUID, app.device.getCuuid());
        assertEquals(ICCID, app.iccid);
        assertFalse(main.isFinishing());
    }
}
