/*
 * Tests the SDK's device layer against CloudServer's cloud and the Watch it knows as CUUID. Before
 * each test, setUp starts the SDK with Host.startSdk, initializes DeviceManagerImpl and signs in.
 * Each test then creates devices from one of two QR strings and drives connect, bind, sync, unbind
 * and cloud notices through Host helpers. Those helpers idle the main looper until a Reply holds a
 * code. The URL form binds with no connect first; the JSON form has to connect before its binder
 * works, and the watch itself acknowledges the bind and the unbind. tearDown signs out and clears
 * the cloud's binding of CUUID, so every test starts with no bound watch.
 */
package com.yunos.cloudkit.devices.impl;

import static com.yunos.cloudkit.Host.bind;
import static com.yunos.cloudkit.Host.connect;
import static com.yunos.cloudkit.Host.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.yunos.cloudkit.Host;
import com.yunos.cloudkit.Reply;
import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.cloud.api.CloudManager;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.api.DeviceManager;
import com.yunos.cloudkit.devices.device.DeviceInfo;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import standin.cloud.CloudServer;
import standin.signin.SignIn;
import standin.watch.Watch;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    /**
     * The cuuid both QR forms resolve to: tests look up Watch.byCuuid, the synced device's
     * getCuuid and the cloud binding under it.
     */
    static final String CUUID = "CUUID-MW1-0001";
    /**
     * The mid and id of both QR strings joined with an underscore (1021 and 860000000000001 give
     * this value). The unbind test reads local device info under this key.
     */
    static final String ADDRESS = "1021_860000000000001";
    /**
     * Kept whole: after a bind and a sync it comes back as the "qrcode" field of the device's
     * detail JSON.
     */
    static final String URL_QR = "http://qr.syderia.example/watch?sn=SN0001&id=860000000000001&mid=1021";
    static final String JSON_QR = "{\"mid\":1021,\"id\":\"860000000000001\"}";

    @Before
    public void setUp() throws Exception {
        // Cloud, push services and both init callbacks must be up before the login below can reach
        // the cloud.
        Host.startSdk();
        DeviceManagerImpl.instance().init();
        // 0 is what Host.Login records on onLoginSuccess; a failure records its error code
        // instead.
        assertEquals(0, Host.login(AccountManager.instance()));
    }

    @After
    public void tearDown() throws Exception {
        // Runs even when the test already signed out; its result is ignored.
        Host.logout(AccountManager.instance());
        // A null account unbinds CUUID in the cloud, so the next test's first sync finds no watch.
        CloudServer.cloud().bindDevice(CUUID, null);
    }

    /**
     * Same pattern as the Host helpers: the Reply is both the binder's callback and the waiter for
     * its code.
     */
    static int unbind(Device device) throws Exception {
        Reply unbind = new Reply();
        device.getDeviceBinder().unbindDevice(device.getDefaultDeviceConnection(), unbind);
        return unbind.await();
    }

    /** The JSON-info watch, bound: connected first, as its binder needs the record that brings. */
    static Device boundJsonInfoWatch() throws Exception {
        Device device = DeviceManager.instance().createDevice(JSON_QR);
        // An unbound watch reports DEVICE_CONNECTED; once it is bound, a connect reports
        // DEVICE_BINDED instead, as connectReportsBoundHereOrBoundByAnother shows.
        assertEquals(DeviceConnection.DEVICE_CONNECTED, connect(device));
        assertEquals(0, bind(device));
        return device;
    }

    @Test
    public void syncGivesZeroAndNoWatchBeforeOneIsBound() throws Exception {
        // A sync with nothing bound still succeeds with 0 rather than failing.
        assertEquals(0, sync());
        assertTrue(DeviceManager.instance().getBindedDevices().isEmpty());
    }

    @Test
    public void inwatchQrBindsInTheCloudAndTheNextSyncShowsTheWatch() throws Exception {
        // No connect is made first: the URL form binds through the cloud alone.
        assertEquals(0, bind(DeviceManager.instance().createDevice(URL_QR)));

        // The bound-device list is filled only by this sync, not by the bind.
        assertEquals(0, sync());
        List<Device> devices = DeviceManager.instance().getBindedDevices();
        assertEquals(1, devices.size());
        assertEquals(CUUID, devices.get(0).getCuuid());
        assertEquals("DT-MW1-0001", devices.get(0).getDeviceToken());
        // the model names went to the cloud under the keys they came with
        DeviceInfo info = ((DeviceImpl) devices.get(0)).getDeviceInfo();
        assertEquals("Marathon", info.getDeviceModel());
        assertEquals("MW1", info.getInternalName());
        assertEquals(URL_QR, new JSONObject(info.getDetail()).getString("qrcode"));

        // removeDevice empties the local list at once, with no callback to wait for.
        DeviceManager.instance().removeDevice(devices.get(0));
        assertTrue(DeviceManager.instance().getBindedDevices().isEmpty());
    }

    @Test
    public void jsonInfoDeviceBindsWhenTheWatchAcksAndThenInTheCloud() throws Exception {
        boundJsonInfoWatch();

        Watch watch = Watch.byCuuid(CUUID);
        // The watch keeps the signed-in user's id as its bound user.
        assertEquals(SignIn.setting("user.id"), watch.boundUser());
        // The last command the watch received is the bind request the binder sent it.
        JSONObject command = watch.received().get(watch.received().size() - 1);
        assertEquals(500, command.getInt("category"));
        assertEquals("bind", command.getJSONObject("content").getString("action"));
        assertEquals(0, sync());
        assertEquals(CUUID, DeviceManager.instance().getBindedDevices().get(0).getCuuid());
    }

    @Test
    public void connectReportsBoundHereOrBoundByAnother() throws Exception {
        Device device = boundJsonInfoWatch();
        DeviceConnectionImplBase conn = (DeviceConnectionImplBase) device.getDefaultDeviceConnection();

        assertEquals(DeviceConnection.DEVICE_BINDED, connect(device));
        assertTrue(conn.isConnected());
        assertFalse(conn.isConnecting());
        assertFalse(conn.deviceBindedByOther());

        // Rebinding CUUID in the cloud to another account's key turns the next connect of the same
        // device into DEVICE_BINDBYOTHER.
        CloudServer.cloud().bindDevice(CUUID, "kp-of-another-account");
        assertEquals(DeviceConnection.DEVICE_BINDBYOTHER, connect(device));
        assertTrue(device.getDeviceBinder().deviceBindedByOther());
    }

    @Test
    public void sendDataReachesTheWatchAndItsAnswerComesBack() throws Exception {
        Device device = boundJsonInfoWatch();
        Reply send = new Reply();
        JSONObject auth = new JSONObject().put("cmd", "SAUTH")
                .put("data", new JSONObject().put("userid", SignIn.setting("user.id")));
        device.getDefaultDeviceConnection().sendData(auth, 510, send);

        assertEquals(0, send.await());
        // The answer is parsed three times: send.data is JSON whose "dat" field is a JSON string,
        // and that string's "result" field is JSON again.
        JSONObject dat = new JSONObject(new JSONObject(send.data).getString("dat"));
        assertEquals("authsuccess", new JSONObject(dat.getString("result")).getString("ack"));

        // a JSON-info device that has not answered a ping is not connected: nothing is sent
        Reply notSent = new Reply();
        // A second device from the same QR gets its own connection, which has not pinged. sendData
        // still calls back, so the await returns rather than timing out.
        DeviceManager.instance().createDevice(JSON_QR).getDefaultDeviceConnection().sendData(auth, 510, notSent);
        assertEquals(-9, notSent.await());
    }

    @Test
    public void failedPingEndsConnectingAndTheOnlineCheckConnects() throws Exception {
        Device device = DeviceManager.instance().createDevice(JSON_QR);
        assertEquals(DeviceConnection.DEVICE_CONNECTED, connect(device));
        // With this token stored for CUUID, the next device's connect ends in DEVICE_DISCONNECTED,
        // not in a lasting connecting state.
        SharedPreferencesUtil.setDeviceToken(CUUID, "DT-UNKNOWN");
        Device again = DeviceManager.instance().createDevice(JSON_QR);
        final CarrierDeviceConnection conn = (CarrierDeviceConnection) again.getDefaultDeviceConnection();

        assertEquals(DeviceConnection.DEVICE_DISCONNECTED, connect(again));
        assertFalse(conn.isConnecting());
        assertFalse(conn.isConnected());

        // A zero delay starts the online check at once. Host.await keeps idling the looper, so the
        // timer's work can finish and set the connection connected.
        conn.StartPingTimer(0);
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return conn.isConnected();
            }
        });
    }

    @Test
    public void onlineCheckTimerStopsWhenChecksEnd() throws Exception {
        final CarrierDeviceConnection conn = (CarrierDeviceConnection) DeviceManager.instance().createDevice(JSON_QR)
                .getDefaultDeviceConnection();
        // the cloud knows no device of this (empty) cuuid: the check ends with -4
        conn.StartPingTimer(0);
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                // The timer is private, so it is read by reflection. Host.cancelled probes it by
                // scheduling a task, which a cancelled Timer refuses.
                return Host.cancelled((Timer) ReflectionHelpers.getField(conn, "mTimer"));
            }
        });
    }

    @Test
    public void unbindingEachKindRemovesTheWatchEverywhere() throws Exception {
        assertEquals(0, bind(DeviceManager.instance().createDevice(URL_QR)));
        assertEquals(0, sync());
        // The instance from the synced list is unbound, not the one created from the QR.
        Device inwatch = DeviceManager.instance().getBindedDevices().get(0);

        assertEquals(0, unbind(inwatch));
        JSONObject notice = Watch.byCuuid(CUUID).received().get(Watch.byCuuid(CUUID).received().size() - 1);
        // The watch's last received command is the SUNBIND notice.
        assertEquals("SUNBIND", notice.getJSONObject("content").getString("cmd"));
        // the local records go right after the cloud's logout call is issued, beside the callback
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return DeviceManager.instance().getBindedDevices().isEmpty();
            }
        });
        // The local info stored under the mid_id key is gone as well.
        assertNull(SharedPreferencesUtil.getDeviceInfo(ADDRESS));
        assertEquals(0, sync());
        assertTrue(DeviceManager.instance().getBindedDevices().isEmpty());

        // the JSON-info watch answers the unbind command itself
        assertEquals(0, unbind(boundJsonInfoWatch()));
        // The second half reuses CUUID, which the first half left unbound both in the cloud and
        // locally.
        assertNull(Watch.byCuuid(CUUID).boundUser());
        assertEquals(0, sync());
        assertTrue(DeviceManager.instance().getBindedDevices().isEmpty());
    }

    @Test
    public void cloudNoticeReachesTheObserversOfItsCommand() throws Exception {
        assertEquals(0, bind(DeviceManager.instance().createDevice(URL_QR)));
        assertEquals(0, sync());
        DeviceConnectionImplBase conn = (DeviceConnectionImplBase) DeviceManager.instance().getBindedDevices()
                .get(0).getDefaultDeviceConnection();
        final AtomicReference<String> phone = new AtomicReference<String>();
        final AtomicReference<String> position = new AtomicReference<String>();
        // Observers are keyed by command, so one push should reach only the observer registered
        // for its "cmd".
        conn.registerServerDataObserver(new DeviceConnection.ServerDataObserver() {
            public void onReceiveData(String data, String cmd, String occurTime) {
                phone.set(cmd + " " + data);
            }
        }, "idc.sms.pushPhone");
        conn.registerServerDataObserver(new DeviceConnection.ServerDataObserver() {
            public void onReceiveData(String data, String cmd, String occurTime) {
                position.set(data);
            }
        }, "result.position.get");

        Reply push = new Reply();
        JSONObject content = new JSONObject().put("cmd", "idc.sms.pushPhone")
                .put("data", new JSONObject().put("phone", "13800000000"));
        // The notice goes to CUUID through the cloud; push.await covers only the cloud call, so
        // delivery is awaited separately below.
        CloudManager.instance().pushNotice(CUUID, "pushPhone", 1003017, content, 0, 0, push);
        assertEquals(0, push.await());
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return phone.get() != null;
            }
        });

        // The observer gets the cmd and the "data" object as a JSON string.
        assertEquals("idc.sms.pushPhone {\"phone\":\"13800000000\"}", phone.get());
        assertNull(position.get());
    }

    @Test
    public void unansweredModelTimesOutUnlessItsObserverIsUnregistered() throws Exception {
        DeviceConnectionImplBase conn = (DeviceConnectionImplBase) DeviceManager.instance().createDevice(URL_QR)
                .getDefaultDeviceConnection();
        final Reply waited = new Reply();
        final Reply dropped = new Reply();
        DeviceConnection.ServerDataObserver observer = new DeviceConnection.ServerDataObserver() {
            public void onReceiveData(String data, String cmd, String occurTime) {
            }
        };
        // Both models wrap the same observer. This one has the smaller wait value and reports its
        // timeout into dropped.
        conn.registerServerDataObserver(new ServerDataObserverModel(observer, 100) {
            public void onTimeout() {
                dropped.onResult(-1);
            }
        }, "idc.sms.pushPhone");
        conn.registerServerDataObserver(new ServerDataObserverModel(observer, 300) {
            public void onTimeout() {
                waited.onResult(-1);
            }
        }, "result.device.mobilePackage");

        // Unregistering by the wrapped observer and its command drops only the pushPhone model;
        // the mobilePackage model keeps waiting.
        conn.unRegisterServerDataObserver(observer, "idc.sms.pushPhone");

        // -1 is the code each onTimeout override passes, not a code from the SDK.
        assertEquals(-1, waited.await());
        // Checked after the longer model timed out: the dropped model, though it had the shorter
        // wait, never fired.
        assertNull(dropped.code);
    }
}
