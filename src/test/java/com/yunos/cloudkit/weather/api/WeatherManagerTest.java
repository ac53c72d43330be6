/*
 * Checks weather lookups and the sending of weather to a watch. setUp starts the weather server
 * and the SDK, logs in, and connects a device built from a JSON string with mid and id, so every
 * test has a live connection; tearDown logs out. Lookups return a JSONObject or null, and sends
 * report a code through a Reply. The watch's stored weather and its received list are read back to
 * see what arrived.
 */
package com.yunos.cloudkit.weather.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.yunos.cloudkit.Host;
import com.yunos.cloudkit.R;
import com.yunos.cloudkit.Reply;
import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.api.DeviceManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import standin.watch.Watch;
import standin.weather.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherManagerTest {

    private DeviceConnection conn;

    @Before
    public void setUp() throws Exception {
        WeatherServer.start(0);
        Host.startSdk();
        assertEquals(0, Host.login(AccountManager.instance()));
        conn = DeviceManager.instance().createDevice("{\"mid\":1021,\"id\":\"860000000000001\"}")
                .getDefaultDeviceConnection();
        Reply connect = new Reply();
        conn.connectToDevice(connect);
        assertEquals(DeviceConnection.DEVICE_CONNECTED, connect.await());
    }

    @After
    public void tearDown() throws Exception {
        Host.logout(AccountManager.instance());
    }

    @Test
    public void twoCitiesWeatherIsFetchedAndReachesTheWatch() throws Exception {
        JSONObject hangzhou = WeatherManager.instance().getWeatherInfo("Zhejiang", "Hangzhou", "Xihu");
        assertEquals("Hangzhou", hangzhou.getString("city"));
        assertEquals("18", hangzhou.getString("curTemp"));
        // The date must be today in yyyy-MM-dd. The aqi is compared with the app's own string
        // resource for the level, not with a literal, so the check follows the resource's text.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()), hangzhou.getString("date"));
        assertEquals(Host.app().getString(R.string.excellent), hangzhou.getString("aqi"));
        assertEquals(3, hangzhou.getJSONArray("byDay").length());
        assertEquals(17, hangzhou.getJSONArray("byDay").getJSONObject(1).getInt("highTemp"));

        // Province and district may be null; the city alone finds Beijing, whose air quality maps
        // to the middle_pollution string.
        JSONObject beijing = WeatherManager.instance().getWeatherInfo(null, "Beijing", null);
        assertEquals(Host.app().getString(R.string.middle_pollution), beijing.getString("aqi"));
        assertEquals("162", beijing.getString("pm2p5"));
        assertEquals(-2, beijing.getJSONArray("byDay").getJSONObject(0).getInt("lowTemp"));

        // The Reply is made with 9 here, as for the empty send below; the refused send in the last
        // test uses 8.
        Reply sent = new Reply(9);
        WeatherManager.instance().sendWeatherInfo(sent, beijing, conn);
        assertEquals(0, sent.await());
        // The watch must hold exactly the JSON that was sent, compared as strings.
        assertEquals(beijing.toString(), Watch.byCuuid("CUUID-MW1-0001").weather().toString());
    }

    @Test
    public void unknownCityGivesNullAndAMissingAqiGivesDashes() throws Exception {
        assertNull(WeatherManager.instance().getWeatherInfo("Nowhere", "Atlantis", null));
        // An empty city gives null, just as an unknown one does.
        assertNull(WeatherManager.instance().getWeatherInfo("Zhejiang", "", null));
        JSONObject shanghai = WeatherManager.instance().getWeatherInfo(null, "Shanghai", null);
        // When the data has no aqi, both aqi and pm2p5 come back as two dashes instead of being
        // left out.
        assertEquals("--", shanghai.getString("aqi"));
        assertEquals("--", shanghai.getString("pm2p5"));
    }

    @Test
    public void aDistrictWithASpaceIsSentEncoded() throws Exception {
        // Only the city is checked, so the test shows that a district containing a space does not
        // break the lookup.
        assertEquals("Hangzhou", WeatherManager.instance().getWeatherInfo("Zhejiang", "Hangzhou", "West Lake")
                .getString("city"));
    }

    @Test
    public void emptyDataGivesMinus10AndAnotherCategoryIsRefused() throws Exception {
        Reply empty = new Reply(9);
        WeatherManager.instance().sendWeatherInfo(empty, null, conn);
        // Null data is refused with -10.
        assertEquals(-10, empty.await());

        // The watch's received count is taken before the send, so the check below shows the
        // refused message never arrived.
        int before = Watch.byCuuid("CUUID-MW1-0001").received().size();
        Reply other = new Reply(8);
        WeatherManager.instance().sendWeatherInfo(other, new JSONObject().put("cmd", "set"), conn);
        assertEquals(-6, other.await());
        assertEquals(before, Watch.byCuuid("CUUID-MW1-0001").received().size());
    }
}
