package com.yunos.cloudkit.cmns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.yunos.cloudkit.Host;
import com.yunos.cloudkit.Reply;
import com.yunos.cloudkit.account.AccountManagerImpl;
import com.yunos.cloudkit.init.CloudKitProfile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import standin.cloud.CloudServer;
import standin.watch.Watch;

@RunWith(RobolectricTestRunner.class)
public class CmnsProxyTest {

    @Test
    public void pushChannelConnectsAndGivesTheAppItsDeviceToken() throws Exception {
        Host.provideServices();
        Reply result = new Reply();
        CloudKitProfile.instance().initCloudKitProfile(Host.YUNOS_KEY, Host.TAE_KEY, Host.SECRET, true, Host.app(),
                result);

        assertEquals(0, result.await());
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
        JSONObject dat = new JSONObject(new JSONObject(auth.data).getString("dat"));
        assertEquals(0, (int) auth.code);
        assertEquals(authSeq, dat.getInt("seq"));
        assertEquals("authfail", new JSONObject(dat.getString("result")).getString("ack"));
        assertNull(unanswered.code);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(-1, (int) unanswered.code);
    }

    @Test
    public void uploadReachesTheCloudUnderTheSignedInKp() throws Exception {
        Host.startSdk();
        assertEquals(0, Host.login(AccountManagerImpl.instance()));
        Reply sent = new Reply();

        CmnsProxy.instance().uploadDataToServer("{\"steps\":4200}", "sport", "CUUID-MW1-0001", false, 1700000000000L,
                sent);
        assertEquals(0, sent.await());
        List<JSONObject> uploads = CloudServer.cloud().uploads();
        JSONObject last = uploads.get(uploads.size() - 1);
        assertEquals("{\"steps\":4200}", last.getString("value"));
        assertEquals(CloudKitProfile.getKp(), last.getString("kp"));
        assertEquals(Host.TAE_KEY, last.getString("appkey"));
        assertEquals(0, Host.logout(AccountManagerImpl.instance()));
    }
}
