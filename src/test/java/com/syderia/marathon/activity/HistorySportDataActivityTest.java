/*
 * Follows a tapped run from the home list to its detail screen and on to the share screen,
 * checking the figures each one shows. The home list loads after the main screen appears, so the
 * test waits for rows before it taps position 1. The detail screen loads the run's track into the
 * static HistorySportDataActivity.recordsList. The test clears that list before building the
 * screen so the wait sees a fresh load.
 */
package com.syderia.marathon.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.syderia.aliwearapp.R;
import com.syderia.marathon.App;
import com.syderia.marathon.model.DisSport;
import com.syderia.marathon.share.ShareActivityDialog;
import com.syderia.marathon.view.RefreshListView;
import com.yunos.cloudkit.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class HistorySportDataActivityTest {

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aTappedRunShowsItsFiguresAndTrackAndOpensTheShareScreen() throws Exception {
        App.start();
        Activity main = App.mainScreen();
        final RefreshListView list = (RefreshListView) main.findViewById(R.id.home_list);
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                // Row 1 is tapped below, so the list must have loaded past it.
                return list.getAdapter().getCount() > 2;
            }
        });
        ListAdapter adapter = list.getAdapter();
        // A real row view is made so that performItemClick hands the list a view, position and id,
        // as a user's tap would.
        View row = adapter.getView(1, null, list);
        list.performItemClick(row, 1, adapter.getItemId(1));

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HistorySportDataActivity.class.getName(), intent.getComponent().getClassName());
        // recordsList is static and could still hold an earlier load; clearing it means the wait
        // below only passes on this screen's track.
        HistorySportDataActivity.recordsList = null;
        Activity detail = Robolectric.buildActivity(HistorySportDataActivity.class, intent).setup().get();
        // Distance shows two decimals and km, duration shows hh:mm:ss, and pace shows
        // minutes'seconds" per km. For example, 1587 s over 3.90 km is about 407 s per km, which
        // is 6'46".
        assertEquals("3.90 km", text(detail, R.id.tv_sport_distance));
        assertEquals("00:26:27", text(detail, R.id.tv_sport_duration));
        assertEquals("6'46\"", text(detail, R.id.tv_sport_pace));
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return HistorySportDataActivity.recordsList != null;
            }
        });
        // The track has five points, and the last point's latitude is checked to a 1e-9 tolerance.
        assertEquals(5, HistorySportDataActivity.recordsList.size());
        assertEquals(30.331235, HistorySportDataActivity.recordsList.get(4).getLat(), 1e-9);

        detail.findViewById(R.id.bt_share).performClick();
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ShareActivityDialog.class.getName(), share.getComponent().getClassName());
        // The share intent carries the run as a parcelable under the key sport.
        DisSport sport = share.getParcelableExtra("sport");
        assertEquals("0001-1465868178", sport.getSport_key());
        Activity shareScreen = Robolectric.buildActivity(ShareActivityDialog.class, share).setup().get();
        assertEquals("3.90", text(shareScreen, R.id.share_value_km));
        // The share screen also shows the fastest and slowest pace, which bracket the 6'46"
        // average.
        assertEquals("6'35\"", text(shareScreen, R.id.share_fast));
        assertEquals("7'03\"", text(shareScreen, R.id.share_slow));
        assertEquals("00:26:27", text(shareScreen, R.id.share_time));
    }
}
