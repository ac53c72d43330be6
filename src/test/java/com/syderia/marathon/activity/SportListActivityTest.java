/*
 * Checks that SportListActivity is declared in the manifest and that, once started for a signed-in
 * account, its first history load ends in success. App.start and Host.login run before the
 * activity is built, and tearDown stops the app after each test. The result is read from log lines
 * tagged "marathon", polled with Host.await.
 */
package com.syderia.marathon.activity;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.syderia.marathon.App;
import com.yunos.cloudkit.Host;
import com.yunos.cloudkit.account.api.AccountManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SportListActivityTest {

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    @Test
    public void theRunListScreenLoadsTheFirstPage() throws Exception {
        App.start();
        Host.login(AccountManager.instance());
        ComponentName list = new ComponentName(RuntimeEnvironment.getApplication(), SportListActivity.class);
        // getActivityInfo throws if no such activity is declared, so this lookup and the name
        // check confirm the entry the intent below resolves to.
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(list, 0);
        assertEquals(SportListActivity.class.getName(), info.name);

        Robolectric.buildActivity(SportListActivity.class, new Intent().setComponent(list)).setup();
        // The screen keeps nothing of the page: its outcome is logged.
        final String[] outcome = new String[1];
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("marathon")) {
                    // Any line with this prefix counts, success or not, and the last one seen
                    // wins, so a failed load makes the assertion below print the failure text.
                    if (item.msg.startsWith("get sport history record")) {
                        outcome[0] = item.msg;
                    }
                }
                return outcome[0] != null;
            }
        });
        assertEquals("get sport history record success", outcome[0]);
    }
}
