/*
 * Runs CloudManager and DeviceSimCardManager calls against CloudServer, recording each outcome in
 * a Reply and awaiting it. startKit starts the kit through YunOSCloudKit.asyncInit. boundWatch
 * also signs in, binds the watch described by URL_QR, syncs, and returns the first bound device.
 * The tests cover uploads and their wash, refusals before login or with the push channel down,
 * notices, resources, location, SIM answers and the SMS check code. tearDown signs out and clears
 * the CUUID binding in the cloud.
 */
package com.yunos.cloudkit.cloud.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.yunos.cloudkit.Host;
import com.yunos.cloudkit.Reply;
import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceManager;
import com.yunos.cloudkit.init.CloudKitProfile;
import com.yunos.cloudkit.init.YunOSCloudKit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import standin.cloud.CloudServer;
import standin.watch.Watch;

@RunWith(RobolectricTestRunner.class)
public class CloudManagerTest {
    /**
     * The watch created from URL_QR must appear in the cloud under this id, since the bound-device
     * list and the notice checks compare against it.
     */
    static final String CUUID = "CUUID-MW1-0001";
    static final String URL_QR = "http://qr.syderia.example/watch?sn=SN0001&id=860000000000001&mid=1021";
    static final CloudManager CM = CloudManager.instance();

    /** Starts the kit as the app does (YunOSCloudKit.asyncInit) and waits for both halves. */
    static void startKit() throws Exception {
        Host.provideServices();
        // the app's own start (MarathonApplication) may have inited the kit while the services came up
        ReflectionHelpers.setStaticField(YunOSCloudKit.class, "sdk_inited", false);
        Reply sdk = new Reply();
        Reply cloud = new Reply();
        // sdkHalf routes the SDK callback into sdk, while cloud takes the push-channel result
        // directly; both must report 0.
        YunOSCloudKit.asyncInit(Host.YUNOS_KEY, Host.TAE_KEY, Host.SECRET, Host.app(), sdk.sdkHalf(), cloud);
        assertEquals(0, sdk.await());
        assertEquals(0, cloud.await());
    }

    /** Signed in, with the watch bound to the account and synced: the device the app holds. */
    static Device boundWatch() throws Exception {
        startKit();
        assertEquals(0, Host.login(AccountManager.instance()));
        Device device = DeviceManager.instance().createDevice(URL_QR);
        assertEquals(0, Host.bind(device));
        assertEquals(0, Host.sync());
        // The device comes from the list filled by the sync, not from the one created from the QR
        // URL.
        return DeviceManager.instance().getBindedDevices().get(0);
    }

    @After
    public void tearDown() throws Exception {
        Host.logout(AccountManager.instance());
        // Binding CUUID to null undoes the bind made by boundWatch, so the next test starts with
        // the watch unbound.
        CloudServer.cloud().bindDevice(CUUID, null);
    }

    @Test
    public void uploadedDataComesBackUntilWashedAndUserInfoIsSaved() throws Exception {
        startKit();
        Reply notLoggedIn = new Reply();
        // The answer is read without await, so before login the refusal "not login!" must already
        // be in data when the call returns.
        CM.syncDatatoCloud("{\"steps\":1}", "7", CUUID, false, 1L, notLoggedIn);
        assertEquals("not login!", notLoggedIn.data);
        Reply noKp = new Reply();
        // With no kp yet, getUserBindDevices must fail at once with -10.
        CM.getUserBindDevices(0, 10, noKp);
        assertEquals(-10, (int) noKp.code);

        assertEquals(0, Host.login(AccountManager.instance()));
        // The upload is stamped with the current time, so a read window of one second either side
        // contains it.
        long at = System.currentTimeMillis();
        Reply sent = new Reply();
        CM.syncDatatoCloud("{\"steps\":4200}", "7", CUUID, false, at, sent);
        assertEquals(0, sent.await());
        Reply read = new Reply();
        // 7 matches the type string given on upload, and at - 1000 and at + 1000 bracket the
        // stamp, so exactly one value comes back.
        CM.getUploadRawData(CUUID, 7, 0, at - 1000, at + 1000, 0, 10, read);
        assertEquals(0, read.await());
        JSONArray values = new JSONObject(read.data).getJSONArray("values");
        assertEquals(1, values.length());
        assertEquals("{\"steps\":4200}", values.getJSONObject(0).getString("value"));

        Reply washed = new Reply();
        CM.clearAllDataByCuuid(CUUID, washed);
        assertEquals(0, washed.await());
        Reply again = new Reply();
        CM.getUploadRawData(CUUID, 7, 0, at - 1000, at + 1000, 0, 10, again);
        // The code is not asserted here; an empty values array shows that clearAllDataByCuuid
        // removed the upload.
        again.await();
        assertEquals(0, new JSONObject(again.data).getJSONArray("values").length());

        Reply saved = new Reply();
        CM.saveUserInfo("13800000001", saved);
        assertEquals(0, saved.await());
    }

    @Test
    public void anUploadWithThePushChannelDownIsReportedUnsent() throws Exception {
        startKit();
        assertEquals(0, Host.login(AccountManager.instance()));
        Host.provideServices();
        Reply down = new Reply();
        // With the services provided again and the profile restarted with an empty secret, the
        // start must fail with -11. An upload is then refused with the push-channel message
        // instead of being sent.
        CloudKitProfile.instance().initCloudKitProfile(Host.YUNOS_KEY, Host.TAE_KEY, "", true, Host.app(), down);
        assertEquals(-11, down.await());
        Reply sent = new Reply();
        CM.syncDatatoCloud("{\"steps\":1}", "7", CUUID, false, 1L, sent);
        assertEquals("cmns server is not connected !", sent.data);
    }

    @Test
    public void boundWatchGetsNoticesResourcesAndTellsItsPosition() throws Exception {
        Device device = boundWatch();
        Reply devices = new Reply();
        CM.getUserBindDevices(0, 10, devices);
        assertEquals(0, devices.await());
        // The watch bound by boundWatch is the first entry of the cloud's values list.
        assertEquals(CUUID, new JSONObject(devices.data).getJSONArray("values").getJSONObject(0).getString("cuuid"));

        JSONObject content = new JSONObject().put("text", "10 km done");
        Reply notice = new Reply();
        CM.pushNotice(CUUID, "goal", 1003020, content, 0, 0, notice);
        assertEquals(0, notice.await());
        Reply list = new Reply();
        // The list is read back with the same notice id used for the push, and its first entry
        // must carry the pushed text.
        CM.getNoticeList(CUUID, 1003020, 5, list);
        assertEquals(0, list.await());
        assertEquals("10 km done", new JSONArray(list.data).getJSONObject(0).getJSONObject("content").getString("text"));

        Reply toApp = new Reply();
        // This overload also names an app package; Watch.byCuuid shows what the device received,
        // and its last message must be this notice.
        CM.pushNotice(CUUID, "com.syderia.marathon.watch", "goal", 1003020, content, toApp);
        assertEquals(0, toApp.await());
        List<JSONObject> got = Watch.byCuuid(CUUID).received();
        assertEquals("goal", got.get(got.size() - 1).getString("noticeName"));

        Reply resource = new Reply();
        CM.synchronizeResource(CUUID, "dj-42", resource);
        assertEquals(0, resource.await());
        // The resource id must show up in the last message the watch received, while a cuuid the
        // cloud does not know fails with -42.
        assertTrue(got.get(got.size() - 1).toString().contains("dj-42"));
        Reply noDevice = new Reply();
        CM.synchronizeResource("CUUID-NONE", "dj-42", noDevice);
        assertEquals(-42, noDevice.await());

        Reply where = new Reply();
        CM.getDeviceLocationInfo(device, where);
        assertEquals(0, where.await());
        // The latitude is compared within 1e-6.
        assertEquals(30.2799, new JSONObject(where.data).getDouble("latitude"), 1e-6);
    }

    @Test
    public void simCardAnswersArriveAsPushesAndACheckCodeMustMatch() throws Exception {
        Device device = boundWatch();
        DeviceSimCardManager sim = DeviceSimCardManager.instance();
        Reply flow = new Reply();
        sim.getDeviceDataflow(device, "13800000001", flow);
        assertEquals(0, flow.await());
        // The answer text arrives in data, so the check only looks for the remaining-flow figure
        // inside it.
        assertTrue(flow.data.contains("187.5MB left"));
        Reply balance = new Reply();
        sim.getDeviceChargeBalance(device, "13800000001", balance);
        assertEquals(0, balance.await());
        assertTrue(balance.data.contains("23.60 yuan"));

        Reply phone = new Reply();
        sim.getDevicePhoneNumber(device, phone);
        assertEquals(0, phone.await());
        assertEquals("13800000001", phone.data);
        // calls of 1 shows the phone-number callback fired once only.
        assertEquals(1, phone.calls);

        Reply sent = new Reply();
        sim.getVerificationCode("13800000001", sent);
        assertEquals(0, sent.await());
        Reply wrong = new Reply();
        sim.checkVerificationCode("13800000001", "000000", wrong);
        assertEquals(-42, wrong.await());
        Reply right = new Reply();
        // The code the cloud records as sent by SMS to this number passes, while "000000" fails
        // with -42.
        sim.checkVerificationCode("13800000001", CloudServer.cloud().sms("13800000001"), right);
        assertEquals(0, right.await());
    }
}
