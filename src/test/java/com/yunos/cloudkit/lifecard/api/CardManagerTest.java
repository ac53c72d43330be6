/*
 * Exercises card sync from the cloud to a connected watch, and the reporting of a failed cloud
 * request. The first test logs in, binds and connects a device, then syncs the cards of two
 * services twice through one recording callback. It checks what reached the watch, which rows of
 * the local lifecard database were marked synced and the stored refresh time. The second test
 * points the cloud URL at a dead port and expects the error code to reach the caller. tearDown
 * logs out and clears the device binding on the cloud server, so each test starts unbound.
 */
package com.yunos.cloudkit.lifecard.api;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.yunos.cloudkit.Host;
import com.yunos.cloudkit.Reply;
import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.api.callback.SyncCardCallbackInternal;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.api.DeviceManager;
import com.yunos.cloudkit.devices.device.bluetoothdevice.BluetoothDev;
import com.yunos.cloudkit.devices.impl.DeviceManagerImpl;
import com.yunos.cloudkit.lifecard.CloudCardDataCenter;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.cloud.CloudServer;
import standin.watch.Watch;

@RunWith(RobolectricTestRunner.class)
public class CardManagerTest {
    static final String CUUID = "CUUID-MW1-0001";

    @After
    public void tearDown() throws Exception {
        Host.logout(AccountManager.instance());
        CloudServer.cloud().bindDevice(CUUID, null);
    }

    @Test
    public void twoServicesCardsReachTheWatchPageByPageAndAreMarkedSynced() throws Exception {
        Host.startSdk();
        // DeviceManagerImpl is inited explicitly; the device is then created from its QR string,
        // bound, synced and connected, each step checked, and connecting must give DEVICE_BINDED.
        DeviceManagerImpl.instance().init();
        assertEquals(0, Host.login(AccountManager.instance()));
        Device created = DeviceManager.instance().createDevice(
                "http://qr.syderia.example/watch?sn=SN0001&id=860000000000001&mid=1021");
        assertEquals(0, Host.bind(created));
        assertEquals(0, Host.sync());
        assertEquals(DeviceConnection.DEVICE_BINDED, Host.connect(DeviceManager.instance().getBindedDevices().get(0)));

        // the app's sync callback asks again on 5001, for the two services it names
        final List<Integer> results = new CopyOnWriteArrayList<Integer>();
        // The subclass records every code before passing it on to the real callback, so the test
        // sees the whole sequence, including the 5001 that comes before the final 0.
        SyncCardCallbackInternal sync = new SyncCardCallbackInternal(new BluetoothDev()) {
            @Override
            public void onResult(int responseCode) {
                results.add(responseCode);
                super.onResult(responseCode);
            }
        };
        // A count of 2 against three cards to send leads to the two-request run checked below.
        CloudCardDataCenter.instance().setCount(2);
        CardManager.instance().syncCardToDevice(
                new ArrayList<String>(Arrays.asList("CWQB09HSM260NMO1LKXV", "CXB7E17N6CYOSF2D6ENR")), sync);
        // The sync counts as ended once a 0 has been recorded; Host.await waits on this condition.
        Callable<Boolean> done = new Callable<Boolean>() {
            public Boolean call() {
                return results.contains(0);
            }
        };
        Host.await(done);

        assertEquals(Arrays.asList(5001, 0), results);
        // first page: the two oldest cards; second: the stored ones with the third (expired and
        // other services' cards stay out)
        assertEquals(Arrays.asList("CARD-RUN-0001", "CARD-RUN-0002", "CARD-PAY-0001"),
                new ArrayList<String>(Watch.byCuuid(CUUID).cards().keySet()));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Host.app().getDatabasePath("lifecard.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        // Ordering by cardId makes the expected list alphabetical, which is why the PAY card comes
        // first here but last on the watch.
        Cursor c = db.rawQuery("SELECT cardId FROM lifecardinfo WHERE synced = 1 ORDER BY cardId", null);
        List<String> synced = new ArrayList<String>();
        while (c.moveToNext()) {
            synced.add(c.getString(0));
        }
        c.close();
        db.close();
        assertEquals(Arrays.asList("CARD-PAY-0001", "CARD-RUN-0001", "CARD-RUN-0002"), synced);
        // the newest change time is kept whole, for the next sync to ask from
        assertEquals(1700000200000L, SharedPreferencesUtil.getIntValue("card_refreshtime"));

        // nothing new: the stored cards go again, and though they fill a page no next page is asked for
        results.clear();
        CloudCardDataCenter.instance().setCount(3);
        CardManager.instance().syncCardToDevice(
                new ArrayList<String>(Arrays.asList("CWQB09HSM260NMO1LKXV", "CXB7E17N6CYOSF2D6ENR")), sync);
        // The same condition is reused. It waits for this round only because results was emptied
        // first; otherwise the earlier 0 would end the wait at once.
        Host.await(done);
        assertEquals(Arrays.asList(0), results);
    }

    @Test
    public void aFailedCloudRequestReachesTheCaller() throws Exception {
        Host.startSdk();
        assertEquals(0, Host.login(AccountManager.instance()));
        String cloud = System.getProperty("standin.cloud.url");
        // Binding to port 0 takes a free port, and closing it leaves nothing listening there, so a
        // request to that port cannot connect.
        ServerSocket gone = new ServerSocket(0);
        gone.close();
        System.setProperty("standin.cloud.url", "http://127.0.0.1:" + gone.getLocalPort());
        Reply failed = new Reply();
        try {
            CloudCardDataCenter.instance().getServerCardDataList(
                    new ArrayList<String>(Arrays.asList("CWQB09HSM260NMO1LKXV")), failed, null);
            // The connection failure reaches the reply as -40, and the finally block puts the
            // cloud URL back so later tests reach the server.
            assertEquals(-40, failed.await());
        } finally {
            System.setProperty("standin.cloud.url", cloud);
        }
    }
}
