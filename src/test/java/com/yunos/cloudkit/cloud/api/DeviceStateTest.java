package com.yunos.cloudkit.cloud.api;

import static org.junit.Assert.assertEquals;

import com.yunos.cloudkit.Host;
import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.OnResultCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DeviceStateTest {
    private static final String CUUID = "CUUID-MW1-0001";

    static class Got implements CallCloudCallback, OnResultCallback {
        volatile String value;
        volatile Integer code;

        public void onSuccess(String result) {
            value = result;
            code = 0;
        }

        public void onFail(int responeCode) {
            code = responeCode;
        }

        public void onResult(int responseCode) {
            code = responseCode;
        }

        Got await() throws Exception {
            Host.await(new Callable<Boolean>() {
                public Boolean call() {
                    return code != null;
                }
            });
            return this;
        }
    }

    @Test
    public void aSetValueReadsBackAndAnUnsetKeyGivesMinusOne() throws Exception {
        Host.startSdk();
        assertEquals(0, Host.login(AccountManager.instance()));
        String info = "{\"sn\":\"SN42\",\"imei\":\"860000000000001\"}";

        Got saved = new Got();
        DeviceState.setDeviceState(CUUID, Collections.singletonMap("device_info", info), saved);
        assertEquals(0, (int) saved.await().code);

        Got read = new Got();
        DeviceState.getDeviceState(CUUID, "device_info", read);
        assertEquals(info, read.await().value);

        Got unset = new Got();
        DeviceState.getDeviceState(CUUID, "never_set", unset);
        assertEquals(-1, (int) unset.await().code);

        Got byQr = new Got();
        DeviceState.getDeviceStateForKey("1021_860000000000001", byQr);
        assertEquals(CUUID, new JSONObject(byQr.await().value).getString("cuuid"));

        Got unknownQr = new Got();
        DeviceState.getDeviceStateForKey("1_2", unknownQr);
        assertEquals(-4, (int) unknownQr.await().code);

        assertEquals(0, Host.logout(AccountManager.instance()));
    }
}
