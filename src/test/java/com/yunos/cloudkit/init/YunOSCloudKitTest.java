package com.yunos.cloudkit.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.yunos.cloudkit.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class YunOSCloudKitTest {

    /** Records what each of the two callbacks heard. */
    static class Heard extends YunOSCloudKit.CloudKitInitResultCallback {
        volatile Integer sdk = null;
        volatile Integer cloud = null;

        final Callable<Boolean> both = new Callable<Boolean>() {
            public Boolean call() {
                return sdk != null && cloud != null;
            }
        };

        @Override
        public void onFailure(String message, int code) {
            sdk = code;
        }

        @Override
        public void onSuccess() {
            sdk = 0;
        }
    }

    static CloudKitResultCallback cloudHalf(final Heard heard) {
        return new CloudKitResultCallback() {
            public void onFailure(String message, int code) {
                heard.cloud = code;
            }

            public void onSuccess() {
                heard.cloud = 0;
            }
        };
    }

    @Test
    public void asyncInitStartsBothHalvesOnceAndRefusesNullArguments() throws Exception {
        Field inited = YunOSCloudKit.class.getDeclaredField("sdk_inited");
        inited.setAccessible(true);
        inited.set(null, false);
        Host.provideServices();

        Heard refused = new Heard();
        YunOSCloudKit.asyncInit(Host.YUNOS_KEY, Host.TAE_KEY, Host.SECRET, null, refused, cloudHalf(refused));
        assertEquals(Integer.valueOf(10), refused.sdk);

        Heard first = new Heard();
        YunOSCloudKit.asyncInit(Host.YUNOS_KEY, Host.TAE_KEY, Host.SECRET, Host.app(), first, cloudHalf(first));
        Host.await(first.both);
        assertEquals(Integer.valueOf(0), first.sdk);
        assertEquals(Integer.valueOf(0), first.cloud);
        assertTrue(YunOSCloudKit.hasInit("test"));

        Heard second = new Heard();
        YunOSCloudKit.asyncInit(Host.YUNOS_KEY, Host.TAE_KEY, Host.SECRET, Host.app(), second, cloudHalf(second));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(second.sdk);
        assertNull(second.cloud);
    }
}
