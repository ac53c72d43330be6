/*
 * Drives the account manager through Host once the push channel and SDK are up. A login must fill
 * the user fields from the SignIn settings and report TaobaoAccount_Logined_Only. It must also
 * register the app's device token under the new kp in CloudServer. Logout clears those fields and
 * removes the token. QR login must sign in, and the confirm screen answers -1 until the URL it is
 * given carries a query.
 */
package com.yunos.cloudkit.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.sdk.android.login.callback.LoginCallback;
import com.alibaba.sdk.android.session.model.Session;
import com.yunos.cloudkit.Host;
import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.init.CloudKitProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import standin.cloud.CloudServer;
import standin.signin.SignIn;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so both start callbacks must succeed first; Host.await fails the
        // test after about 10 s if they do not.
        Host.startSdk();
    }

    @Test
    public void loginBindsTheAccountInTheCloudAndLogoutClearsTheState() throws Exception {
        AccountManager manager = AccountManager.instance();
        assertFalse(manager.isLogin());
        // Before any login the user id is the empty string, not null.
        assertEquals("", manager.getUserId());

        assertEquals(0, Host.login(manager));

        assertTrue(manager.isLogin());
        assertEquals(SignIn.setting("user.id"), manager.getUserId());
        assertEquals(SignIn.setting("user.nick"), manager.getNickName());
        // The value returned by CloudServer.start() is prefixed to the configured avatar path to
        // give the expected avatar URL.
        assertEquals(CloudServer.start() + SignIn.setting("user.avatar"), manager.getUserAvatarUrl());
        assertTrue(manager.getLoginTime() > 0);
        assertFalse(manager.getSessionId().isEmpty());
        assertEquals(AccountManager.AccountLoginState.TaobaoAccount_Logined_Only, AccountManager.getAccountLoginState());
        String kp = CloudKitProfile.getKp();
        assertTrue(kp.startsWith("kp-"));
        // The kp must begin with "kp-", and the cloud must list the app's device token among that
        // kp's phones.
        assertTrue(CloudServer.cloud().phones(kp).contains(CloudKitProfile.getAppDeviceToken()));

        assertEquals(0, Host.logout(manager));

        assertFalse(manager.isLogin());
        assertEquals("", manager.getNickName());
        assertEquals(AccountManager.AccountLoginState.None, AccountManager.getAccountLoginState());
        // kp was read while signed in, so this checks that logout removed the token from that same
        // kp's list.
        assertFalse(CloudServer.cloud().phones(kp).contains(CloudKitProfile.getAppDeviceToken()));
    }

    @Test
    public void qrCodeLoginSignsInAndAConfirmNeedsAQueryInTheUrl() throws Exception {
        AccountManager manager = AccountManager.instance();
        Activity activity = Host.activity();
        Host.Login login = new Host.Login();
        // confirmed starts at 1, so neither a success (0) nor the expected -1 is present before
        // the callback runs.
        final AtomicInteger confirmed = new AtomicInteger(1);
        LoginCallback confirm = new LoginCallback() {
            public void onSuccess(Session session) {
                confirmed.set(0);
            }

            public void onFailure(int code, String msg) {
                confirmed.set(code);
            }
        };

        manager.showQrLoginConfirm(activity, "http://127.0.0.1/qr", confirm);
        // With no query in the URL the callback has already reported -1 when showQrLoginConfirm
        // returns, so no wait is needed.
        assertEquals(-1, confirmed.get());

        manager.loginWithQrCode(activity, login);
        Host.await(login.done());
        assertEquals(0, (int) login.result);
        assertTrue(manager.isLogin());

        manager.showQrLoginConfirm(activity, "http://127.0.0.1/qr?code=42", confirm);
        // With a query the answer comes later, so the main looper is idled until confirmed leaves
        // -1.
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return confirmed.get() != -1;
            }
        });
        assertEquals(0, confirmed.get());
        assertEquals(0, Host.logout(manager));
    }
}
