/*
 * Checks YunOSCloudKit.asyncInit in three calls. A null in the place where the later calls pass
 * Host.app() gives code 10 on the sdk half. An app context makes both the sdk half and the cloud
 * callback report 0 and makes hasInit true. A repeat call then reports nothing to either callback.
 */
package com.yunos.cloudkit.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.yunos.cloudkit.Host;
import com.yunos.cloudkit.Reply;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class YunOSCloudKitTest {

    @Test
    public void asyncInitStartsBothHalvesOnceAndRefusesNullArguments() throws Exception {
        Host.provideServices();
        // the app's own start (MarathonApplication) may have inited the kit while the services came up
        ReflectionHelpers.setStaticField(YunOSCloudKit.class, "sdk_inited", false);

        Reply refused = new Reply();
        YunOSCloudKit.asyncInit(Host.YUNOS_KEY, Host.TAE_KEY, Host.SECRET, null, refused.sdkHalf(), new Reply());
        assertEquals(10, (int) refused.code);

        Reply sdk = new Reply();
        Reply cloud = new Reply();
        YunOSCloudKit.asyncInit(Host.YUNOS_KEY, Host.TAE_KEY, Host.SECRET, Host.app(), sdk.sdkHalf(), cloud);
        assertEquals(0, sdk.await());
        assertEquals(0, cloud.await());
        assertTrue(YunOSCloudKit.hasInit("test"));

        Reply second = new Reply();
        Reply secondCloud = new Reply();
        YunOSCloudKit.asyncInit(Host.YUNOS_KEY, Host.TAE_KEY, Host.SECRET, Host.app(), second.sdkHalf(), secondCloud);
        // The pause gives background work time to finish, and idling the main looper delivers any
        // posted callback, so a null code below means neither callback was called at all, not that
        // it came late.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(second.code);
        assertNull(secondCloud.code);
    }
}
