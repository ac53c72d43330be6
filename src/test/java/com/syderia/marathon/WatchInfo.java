package com.syderia.marathon;

import android.app.Activity;

import com.syderia.marathon.utils.Const;
import com.yunos.cloudkit.Host;
import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.api.callback.OnResultCallback;
import com.yunos.cloudkit.cloud.api.DeviceState;
import com.yunos.cloudkit.init.CloudKitProfile;

import org.json.JSONObject;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.cloud.CloudServer;

/**
 * The bound watch's device info in the cloud (sn, IMEI, phone number, the ICCID of its SIM card),
 * which MainActivity reads before it loads the home tab, stored there as the watch keeps it.
 */
public final class WatchInfo {
    public static final String ICCID = "8986011600000000001";
    public static final String IMEI = "860000000000001";

    /** Signs in, binds the watch with its device info stored, and opens the main tabs. */
    public static Activity mainScreen() throws Exception {
        Host.login(AccountManager.instance());
        CloudServer.cloud().bindDevice(App.CUUID, CloudKitProfile.getKp());
        final AtomicBoolean stored = new AtomicBoolean();
        DeviceState.setDeviceState(App.CUUID, Collections.singletonMap(Const.DEVICE_INFO_KEY,
                new JSONObject().put("sn", "MW1-0001").put("imei", IMEI).put(Const.PHONENUM_KEY, "")
                        .put(Const.ICCID_KEY, ICCID).toString()), new OnResultCallback() {
            public void onResult(int result) {
                stored.set(result == 0);
            }
        });
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return stored.get();
            }
        });
        App.launch();
        return App.next();
    }
}
