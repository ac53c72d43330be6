/*
 * Drives the SIM activation screen. scan hands the login screen a scanned code and builds the
 * screen that the login screen starts. submit fills the three fields, clicks next and returns the
 * tip text. awaitTip waits until a given tip appears. The first test signs in, rejects each bad
 * field in turn, checks the server's stored record and then sees a second activation refused. The
 * second test builds the screen straight from an intent, with no app start or sign-in. App.stop
 * runs after each test.
 */
package com.syderia.marathon.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.syderia.aliwearapp.R;
import com.syderia.marathon.App;
import com.yunos.cloudkit.Host;
import com.yunos.cloudkit.account.api.AccountManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

import standin.appserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class ActivateSimActivityTest {
    /**
     * The card's code as the activation server records it; scan appends one more digit to form the
     * scanned text.
     */
    static final String ICCID = "8986011600000000003";

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    /** Hands the login screen's scanner result the SIM card's 20-digit code; returns the screen it opens. */
    static Activity scan(Activity login) throws Exception {
        login.findViewById(R.id.bt_scan_code).performClick();
        ShadowActivity shadow = shadowOf(login);
        // The scan button starts the scanner for a result, and the returned request's intent is
        // needed to answer that same request.
        ShadowActivity.IntentForResult scanner = shadow.getNextStartedActivityForResult();
        // The login screen reads SCANRESULT with RESULT_OK; the appended digit gives the 20-digit
        // form, yet the activation below is found under ICCID alone.
        shadow.receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCANRESULT", ICCID + "1"));
        // The started intent is taken from the application's shadow, then built into a set-up
        // activity so its views can be used.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivateSimActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ActivateSimActivity.class, started).setup().get();
    }

    static String submit(Activity sim, String name, String id, String addr) {
        ((EditText) sim.findViewById(R.id.my_name)).setText(name);
        ((EditText) sim.findViewById(R.id.my_id)).setText(id);
        ((EditText) sim.findViewById(R.id.my_addr)).setText(addr);
        sim.findViewById(R.id.btn_next).performClick();
        // Idling the main looper runs the work the click posted, so a field error is already in
        // the tip when it is read; the server's answer needs awaitTip instead.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) sim.findViewById(R.id.tips)).getText().toString();
    }

    /**
     * Waits through Host.await until the tips view holds exactly this text, for results that come
     * back from the server after submit returns.
     */
    static void awaitTip(final Activity sim, final String tip) throws Exception {
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return tip.equals(((TextView) sim.findViewById(R.id.tips)).getText().toString());
            }
        });
    }

    @Test
    public void aScannedSimCodeOpensTheFormWhichChecksItsFieldsAndActivates() throws Exception {
        App.start();
        Host.login(AccountManager.instance());
        Activity login = App.launch();
        Activity sim = scan(login);

        // Each bad submission differs from the valid one in a single field: an empty name, a
        // ten-digit ID, or a one-word address. The tip therefore names that field.
        assertEquals(sim.getString(R.string.tipContent_name_error), submit(sim, "", "11010519491231002X", "1 Example Road, Hangzhou"));
        assertEquals(sim.getString(R.string.tipContent_identity_card_error), submit(sim, "Li Lei", "1101051949", "1 Example Road, Hangzhou"));
        assertEquals(sim.getString(R.string.tipContent_address_error), submit(sim, "Li Lei", "11010519491231002X", "Beijing"));

        // The valid submission; its return value is ignored because success shows only once the
        // server answers.
        submit(sim, "Li Lei", "11010519491231002X", "1 Example Road, Hangzhou");
        awaitTip(sim, sim.getString(R.string.activate_success));
        // The server keeps the three submitted fields under cert_ keys in the record for this
        // card.
        JSONObject activation = AppServer.data().activation(ICCID);
        assertEquals("Li Lei", activation.getString("cert_name"));
        assertEquals("11010519491231002X", activation.getString("cert_num"));
        assertEquals("1 Example Road, Hangzhou", activation.getString("cert_addr"));

        // The server refuses a second activation of the card; its message is shown.
        Activity again = scan(login);
        submit(again, "Han Meimei", "110105194912310021", "2 Example Road, Hangzhou");
        // The refusal tip is the activate_fail string, then a colon and a space, then the server's
        // message naming the card.
        awaitTip(again, again.getString(R.string.activate_fail) + ": SIM card " + ICCID + " is already activated");
    }

    @Test
    public void anIdNumberWithATrailingSpaceIsAccepted() {
        // Built from an intent carrying the iccid extra, which skips the scan and sign-in that the
        // first test needs.
        Activity sim = Robolectric.buildActivity(ActivateSimActivity.class, new Intent().putExtra("iccid", ICCID)).setup().get();
        // the ID passes, so the short address is the first fault found
        assertEquals(sim.getString(R.string.tipContent_address_error), submit(sim, "Li Lei", "11010519491231002X ", "Beijing"));
    }
}
