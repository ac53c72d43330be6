/*
 * Signs in and writes a device_info value for CUUID through DeviceState, which must read back
 * unchanged. A key never set must give -1. The cuuid is also looked up by a key joining the mid
 * and id values of the watch's QR URL, and an unknown key of that form gives -4.
 */
package com.yunos.cloudkit.cloud.api;

import static org.junit.Assert.assertEquals;

import com.yunos.cloudkit.Host;
import com.yunos.cloudkit.Reply;
import com.yunos.cloudkit.account.api.AccountManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DeviceStateTest {
    private static final String CUUID = "CUUID-MW1-0001";

    @Test
    public void aSetValueReadsBackAndAnUnsetKeyGivesMinusOne() throws Exception {
        Host.startSdk();
        assertEquals(0, Host.login(AccountManager.instance()));
        String info = "{\"sn\":\"SN42\",\"imei\":\"860000000000001\"}";

        Reply saved = new Reply();
        DeviceState.setDeviceState(CUUID, Collections.singletonMap("device_info", info), saved);
        assertEquals(0, saved.await());

        Reply read = new Reply();
        DeviceState.getDeviceState(CUUID, "device_info", read);
        // The code is not asserted here; data must equal the saved string exactly.
        read.await();
        assertEquals(info, read.data);

        Reply unset = new Reply();
        DeviceState.getDeviceState(CUUID, "never_set", unset);
        assertEquals(-1, unset.await());

        Reply byQr = new Reply();
        // The key is mid, an underscore, then id, so the cloud's answer for it must name CUUID.
        DeviceState.getDeviceStateForKey("1021_860000000000001", byQr);
        byQr.await();
        assertEquals(CUUID, new JSONObject(byQr.data).getString("cuuid"));

        Reply unknownQr = new Reply();
        DeviceState.getDeviceStateForKey("1_2", unknownQr);
        assertEquals(-4, unknownQr.await());

        // Signing out leaves no session for the next test.
        assertEquals(0, Host.logout(AccountManager.instance()));
    }
}
