/*
 * Tests the push-channel path: CloudKitProfile init that connects CmnsProxy, and the
 * CmnsBridgeService binder whose link to the push client is driven by hand. bridge() creates a
 * fresh bridge, initialises it, waits for its first connect callback, and takes its private
 * ServiceConnection so tests can simulate the push client leaving and returning. status()
 * broadcasts a connection status synchronously. The connected counter, raised on each init
 * onSuccess, is how tests count reconnects. The last two tests go through CmnsProxy directly:
 * watch replies matched by seq with a timeout, and an upload checked on the CloudServer side.
 */
package com.yunos.cloudkit.cmns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.yunos.baseservice.cmns_client.client.CmnsService;
import com.yunos.cloudkit.Host;
import com.yunos.cloudkit.Reply;
import com.yunos.cloudkit.account.AccountManagerImpl;
import com.yunos.cloudkit.api.callback.RemoteInitCallback;
import com.yunos.cloudkit.init.CloudKitProfile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import standin.cloud.CloudServer;
import standin.watch.Watch;

@RunWith(RobolectricTestRunner.class)
public class CmnsProxyTest {
    /**
     * JUnit makes a new test object for each test, so the count starts at zero in each test; it
     * rises once per onSuccess from the bridge's init listener.
     */
    final AtomicInteger connected = new AtomicInteger();
    ServiceController<CmnsBridgeService> bridge;
    ServiceConnection cmns;

    /** A bridge of its own, connected to the push client; its binder. */
    ICmnsServiceBinder bridge() throws Exception {
        Host.provideServices();
        bridge = Robolectric.buildService(CmnsBridgeService.class).create();
        // The bind intent is not needed to get the binder here, so null is passed.
        ICmnsServiceBinder binder = (ICmnsServiceBinder) bridge.get().onBind(null);
        binder.setInitListener(new RemoteInitCallback() {
            public void onSuccess() {
                connected.incrementAndGet();
            }

            public void onFail() {
            }
        });
        binder.init(Host.YUNOS_KEY, Host.SECRET, Host.TAE_KEY);
        // Waits for the first connect so that the service connection read below has already been
        // set up.
        awaitConnected(1);
        // Tests call onServiceDisconnected and onServiceConnected on this private connection
        // directly to simulate the push client going and coming back.
        cmns = ReflectionHelpers.getField(bridge.get(), "mServiceConnection");
        return binder;
    }

    void awaitConnected(final int times) throws Exception {
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                // The check uses >= so that a late extra callback still ends the wait.
                return connected.get() >= times;
            }
        });
    }

    static void status(int status) {
        // sendBroadcastSync runs the receivers before it returns, so the effect of a status can be
        // checked right after the call.
        LocalBroadcastManager.getInstance(Host.app()).sendBroadcastSync(
                new Intent(CmnsBridgeService.cmnsConnectStatus).putExtra("status", status));
    }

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
    public void reconnectedBridgeHearsEachStatusOnceAndNoneOnceDestroyed() throws Exception {
        bridge();
        // statuses still queued from earlier tests reach this bridge too: count from here
        shadowOf(Looper.getMainLooper()).idle();
        // The count starts from zero after the queue has been drained.
        connected.set(0);
        // Disconnects, then reconnects with a newly bound CmnsService binder, just as the push
        // client coming back would.
        cmns.onServiceDisconnected(null);
        cmns.onServiceConnected(null, Robolectric.setupService(CmnsService.class).onBind(null));
        awaitConnected(1);
        // Idling again lets any duplicate notification be counted before the count must be exactly
        // 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, connected.get());

        // After the bridge is destroyed, a status broadcast must not trigger another connect
        // callback.
        bridge.destroy();
        status(0);
        assertEquals(1, connected.get());
    }

    @Test
    public void disconnectedBridgeRefusesSendsAsNotConnected() throws Exception {
        ICmnsServiceBinder binder = bridge();
        // The bridge is left disconnected, so the send below must be refused with -11 before the
        // call returns.
        cmns.onServiceDisconnected(null);
        Watch watch = Watch.all().get(0);
        Reply sent = new Reply();
        binder.sendMessageToDevice(new JSONObject().put("cmd", "ping"), 999, watch.getPackageName(),
                watch.getDeviceToken(), 5000, sent);
        assertEquals(Integer.valueOf(-11), sent.code);
    }

    @Test
    public void retryAfterANetworkErrorOutlivesADisconnect() throws Exception {
        bridge();
        final List<Throwable> crashes = new ArrayList<Throwable>();
        // Exceptions thrown on background threads are collected instead of ending the run; the
        // previous handler is put back in finally.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                crashes.add(e);
            }
        });
        try {
            // The test names call status 20000 a network error that schedules a retry. The
            // disconnect right after it and the 2.5 s sleep leave that retry to run against a
            // disconnected client, and any exception it throws ends up in crashes.
            status(20000);
            cmns.onServiceDisconnected(null);
            Thread.sleep(2500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertTrue(crashes.isEmpty());
    }

    @Test
    public void secondNetworkErrorReplacesThePendingRetry() throws Exception {
        bridge();
        status(20000);
        // The pending timer is taken after the first error; after the second error it must be
        // cancelled, and a second connect must still arrive.
        Timer first = ReflectionHelpers.getField(bridge.get(), "mTimer");
        status(20000);
        assertTrue(Host.cancelled(first));
        awaitConnected(2);
    }

    @Test
    public void watchAnswerIsMatchedBySeqAndAnUnansweredMessageTimesOut() throws Exception {
        Host.startSdk();
        Watch watch = Watch.all().get(0);
        Reply auth = new Reply();
        Reply unanswered = new Reply();

        // An auth request for an unknown user, which the watch answers with authfail, and then a
        // ping that it leaves unanswered; both have a 5000 ms timeout.
        CmnsProxy.instance().sendMessageToDevice(new JSONObject().put("cmd", "SAUTH")
                .put("data", new JSONObject().put("userid", "nobody")), 510,
                watch.getPackageName(), watch.getDeviceToken(), 5000, auth);
        CmnsProxy.instance().sendMessageToDevice(new JSONObject().put("cmd", "ping"), 999,
                watch.getPackageName(), watch.getDeviceToken(), 5000, unanswered);
        // Idling the main looper delivers both messages and the watch's answer.
        shadowOf(Looper.getMainLooper()).idle();

        List<JSONObject> received = watch.received();
        // The auth request was sent before the ping, so the second-to-last frame the watch
        // received is the auth one, and its seq must come back in the answer.
        int authSeq = received.get(received.size() - 2).getInt("seq");
        // The reply data is JSON whose "dat" field is JSON text, and whose "result" field is JSON
        // text again, so each level is parsed in turn.
        JSONObject dat = new JSONObject(new JSONObject(auth.data).getString("dat"));
        assertEquals(0, (int) auth.code);
        assertEquals(authSeq, dat.getInt("seq"));
        assertEquals("authfail", new JSONObject(dat.getString("result")).getString("ack"));
        // Before the timeout passes, the unanswered ping has no code yet.
        assertNull(unanswered.code);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        // Moving the looper 5000 ms ahead, the timeout given above, fires the timeout and gives
        // -1.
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
        // The newest upload must carry the value unchanged, the profile's kp and the TAE key as
        // appkey.
        JSONObject last = uploads.get(uploads.size() - 1);
        assertEquals("{\"steps\":4200}", last.getString("value"));
        assertEquals(CloudKitProfile.getKp(), last.getString("kp"));
        assertEquals(Host.TAE_KEY, last.getString("appkey"));
        assertEquals(0, Host.logout(AccountManagerImpl.instance()));
    }
}
