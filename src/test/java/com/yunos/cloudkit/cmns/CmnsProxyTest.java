package com.yunos.cloudkit.cmns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.yunos.cloudkit.Host;
import com.yunos.cloudkit.account.AccountManagerImpl;
import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.UploadCloudDataCallback;
import com.yunos.cloudkit.init.CloudKitProfile;
import com.yunos.cloudkit.init.CloudKitResultCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import standin.cloud.CloudServer;
import standin.watch.Watch;

@RunWith(RobolectricTestRunner.class)
public class CmnsProxyTest {

    static class Reply implements CallCloudCallback {
        final AtomicReference<String> data = new AtomicReference<String>();
        final AtomicInteger code = new AtomicInteger(1);

        public void onSuccess(String result) {
            data.set(result);
            code.set(0);
        }

        public void onFail(int responeCode) {
            code.set(responeCode);
        }
    }

    @Test
    public void pushChannelConnectsAndGivesTheAppItsDeviceToken() throws Exception {
        Host.provideServices();
        final AtomicInteger result = new AtomicInteger(1);
        CloudKitProfile.instance().initCloudKitProfile(Host.YUNOS_KEY, Host.TAE_KEY, Host.SECRET, true, Host.app(),
                new CloudKitResultCallback() {
                    public void onFailure(String message, int code) {
                        result.set(code);
                    }

                    public void onSuccess() {
                        result.set(0);
                    }
                });
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return result.get() != 1;
            }
        });

        assertEquals(0, result.get());
        assertTrue(CmnsProxy.instance().isCmnsConnected());
        assertFalse(CloudKitProfile.getAppDeviceToken().isEmpty());
        assertFalse(CloudKitProfile.instance().getDeviceId().isEmpty());
    }

    @Test
    public void watchAnswerIsMatchedBySeqAndAnUnansweredMessageTimesOut() throws Exception {
        Host.startSdk();
        Watch watch = Watch.all().get(0);
        Reply auth = new Reply();
        Reply unanswered = new Reply();

        CmnsProxy.instance().sendMessageToDevice(new JSONObject().put("cmd", "SAUTH")
                .put("data", new JSONObject().put("userid", "nobody")), 510,
                watch.getPackageName(), watch.getDeviceToken(), 5000, auth);
        CmnsProxy.instance().sendMessageToDevice(new JSONObject().put("cmd", "ping"), 999,
                watch.getPackageName(), watch.getDeviceToken(), 5000, unanswered);
        shadowOf(Looper.getMainLooper()).idle();

        List<JSONObject> received = watch.received();
        int authSeq = received.get(received.size() - 2).getInt("seq");
        JSONObject dat = new JSONObject(new JSONObject(auth.data.get()).getString("dat"));
        assertEquals(0, auth.code.get());
        assertEquals(authSeq, dat.getInt("seq"));
        assertEquals("authfail", new JSONObject(dat.getString("result")).getString("ack"));
        assertEquals(1, unanswered.code.get());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(-1, unanswered.code.get());
    }

    @Test
    public void uploadReachesTheCloudUnderTheSignedInKp() throws Exception {
        Host.startSdk();
        assertEquals(0, Host.login(AccountManagerImpl.instance()));
        final AtomicReference<String> sent = new AtomicReference<String>();

        CmnsProxy.instance().uploadDataToServer("{\"steps\":4200}", "sport", "CUUID-MW1-0001", false, 1700000000000L,
                new UploadCloudDataCallback() {
                    public void onSendSuccess(int code) {
                        sent.set("ok " + code);
                    }

                    public void onSendError(String error) {
                        sent.set(error);
                    }
                });
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return sent.get() != null;
            }
        });

        assertEquals("ok 0", sent.get());
        List<JSONObject> uploads = CloudServer.cloud().uploads();
        JSONObject last = uploads.get(uploads.size() - 1);
        assertEquals("{\"steps\":4200}", last.getString("value"));
        assertEquals(CloudKitProfile.getKp(), last.getString("kp"));
        assertEquals(Host.TAE_KEY, last.getString("appkey"));
        assertEquals(0, Host.logout(AccountManagerImpl.instance()));
    }
}
