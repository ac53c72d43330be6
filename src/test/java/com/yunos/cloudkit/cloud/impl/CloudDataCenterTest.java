package com.yunos.cloudkit.cloud.impl;

import static org.junit.Assert.assertEquals;

import com.yunos.cloudkit.Host;
import com.yunos.cloudkit.account.AccountManagerImpl;
import com.yunos.cloudkit.api.callback.BindingListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CloudDataCenterTest {

    static class Bind implements BindingListener {
        volatile Integer success;
        volatile Integer fail;

        public void onSuccess(int responeCode) {
            success = responeCode;
        }

        public void onFail(int responeCode) {
            fail = responeCode;
        }

        Bind await() throws Exception {
            Host.await(new Callable<Boolean>() {
                public Boolean call() {
                    return success != null || fail != null;
                }
            });
            return this;
        }
    }

    @Test
    public void userUnbindSucceedsAndABindWithAnUnknownSessionEndsAsExpired() throws Exception {
        Host.startSdk();
        assertEquals(0, Host.login(AccountManagerImpl.instance()));

        Bind expired = new Bind();
        CloudDataCenter.instance().bindAccountToCloud(expired, Host.app(), "login", "no-such-session");
        assertEquals(-41, (int) expired.await().fail);

        Bind unbind = new Bind();
        CloudDataCenter.instance().bindAccountToCloud(unbind, Host.app(), "logout",
                AccountManagerImpl.instance().getSessionId());
        assertEquals(0, (int) unbind.await().success);

        assertEquals(0, Host.logout(AccountManagerImpl.instance()));
    }
}
