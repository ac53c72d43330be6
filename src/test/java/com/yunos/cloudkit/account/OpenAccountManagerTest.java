/*
 * Switches AccountManager to the OpenAccount type before each test and back to TaobaoAccount after
 * it, so other tests get the default manager. It checks the sign-in routes of OpenAccountManager:
 * plain login, the login, register and reset-password screens, and token login. One Host.Login
 * listener records every outcome. Each successful sign-in is followed by Host.logout, so the next
 * one starts signed out.
 */
package com.yunos.cloudkit.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.openaccount.model.OpenAccountSession;
import com.yunos.cloudkit.Host;
import com.yunos.cloudkit.account.api.AccountManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.signin.SignIn;

@RunWith(RobolectricTestRunner.class)
public class OpenAccountManagerTest {
    private OpenAccountManager manager;
    /**
     * Shared by all sign-in routes in a test and set as the manager's login listener in setUp;
     * done() turns true once result is non-null.
     */
    private final Host.Login login = new Host.Login();
    /**
     * Copies a failure code into login.result, so a failing register or reset screen ends the wait
     * with that code instead of timing out. Success is left to the login listener.
     */
    private final OpenAccountManager.OpenAccountCallback failures = new OpenAccountManager.OpenAccountCallback() {
        public void onSuccess(OpenAccountSession session) {
        }

        public void onFailure(int code, String msg) {
            login.result = code;
        }
    };

    @Before
    public void setUp() throws Exception {
        Host.startSdk();
        // The type must be set before instance(), or the cast to OpenAccountManager would fail.
        AccountManager.setInstanceType(AccountManager.AccountType.OpenAccount);
        manager = (OpenAccountManager) AccountManager.instance();
        manager.setLoginListener(login);
    }

    @After
    public void tearDown() {
        AccountManager.setInstanceType(AccountManager.AccountType.TaobaoAccount);
    }

    @Test
    public void noPasswordLoginBindsTheOpenAccountAndLogoutSignsItOut() throws Exception {
        manager.login(Host.activity());
        Host.await(login.done());

        assertEquals(0, (int) login.result);
        assertTrue(manager.isLogin());
        assertEquals(SignIn.setting("user.id"), manager.getUserId());
        // Open-account sessions show in the suitable session id through the "IDC_OPENACOUNT_TAG_"
        // prefix.
        assertTrue(AccountManager.getSuitableSessionId().startsWith("IDC_OPENACOUNT_TAG_"));
        assertEquals(AccountManager.AccountLoginState.OpenAccount_Logined_Only, AccountManager.getAccountLoginState());

        assertEquals(0, Host.logout(manager));
        assertFalse(manager.isLogin());
        assertEquals(AccountManager.AccountLoginState.None, AccountManager.getAccountLoginState());
    }

    @Test
    public void passwordLoginRegisterAndResetPasswordEachSignIn() throws Exception {
        // Pass 0 opens the login screen, pass 1 the register screen and pass 2 the reset-password
        // screen.
        for (int screen = 0; screen < 3; screen++) {
            // The listener is reused and Host.logout records into its own Login, so without this
            // reset done() would hold at once from the previous pass.
            login.result = null;
            if (screen == 0) {
                manager.showOpenAccountLogin(Host.activity());
            } else if (screen == 1) {
                manager.showOpenAccountRegister(Host.activity(), failures);
            } else {
                manager.showOpenAccountResetPassword(Host.activity(), failures);
            }
            Host.await(login.done());
            assertEquals(0, (int) login.result);
            assertTrue(manager.isLogin());
            assertEquals(0, Host.logout(manager));
        }
    }

    @Test
    public void tokenLoginTakesTheAccountsTokenAndRefusesAnother() throws Exception {
        // A token other than the account's own fails with the code of ResultCode.SYSTEM_EXCEPTION
        // and leaves the manager signed out.
        manager.openAccountTokenLogin(Host.activity(), "not-the-token");
        Host.await(login.done());
        assertEquals(ResultCode.SYSTEM_EXCEPTION.code, (int) login.result);
        assertFalse(manager.isLogin());

        // Cleared so the wait below sees only the outcome of the second token login.
        login.result = null;
        manager.openAccountTokenLogin(Host.activity(), SignIn.setting("user.token"));
        Host.await(login.done());
        assertEquals(0, (int) login.result);
        assertTrue(manager.isLogin());
        assertEquals(0, Host.logout(manager));
    }
}
