package com.syderia.marathon.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syderia.aliwearapp.R;
import com.syderia.marathon.App;
import com.syderia.marathon.WatchInfo;
import com.yunos.cloudkit.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DeviceFragmentTest {

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    @Test
    public void theDeviceTabShowsThePhoneNumberOfTheWatchsSimCard() throws Exception {
        App.start();
        final Activity main = WatchInfo.mainScreen();
        ((ViewGroup) main.findViewById(R.id.tab_widget)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return "13800000001".equals(((TextView) main.findViewById(R.id.tv_phone_number)).getText().toString());
            }
        });
        assertEquals(WatchInfo.ICCID, ((TextView) main.findViewById(R.id.tv_serial_number)).getText().toString());
        assertEquals(WatchInfo.IMEI, ((TextView) main.findViewById(R.id.tv_imei)).getText().toString());
    }
}
