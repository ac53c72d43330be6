/*
 * Opens the main screen through App and checks the home tab's totals and its paged RefreshListView
 * against AppServer's runs for the signed-in account. Tests edit that live run list to add or
 * remove runs. tearDown stops the app and then restores the list from the copy made when the test
 * object was built. The helpers read rows past the header, read the footer text, wait for a given
 * row count and footer label, and feed raw touch events to the list.
 */
package com.syderia.marathon.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.syderia.aliwearapp.R;
import com.syderia.marathon.App;
import com.syderia.marathon.model.Sport;
import com.syderia.marathon.view.RefreshListView;
import com.yunos.cloudkit.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.appserver.AppServer;

/**
 * Home tab against the app server replacement: the totals, and the history list's pages, pull to
 * refresh, end of list and empty list. The signed-in account (2200000001) has 23 runs.
 */
@RunWith(RobolectricTestRunner.class)
public class HomePageFragmentTest {
    Activity main;
    RefreshListView list;
    /**
     * This is the server's own list, not a copy, so adding to it or clearing it changes what later
     * requests return.
     */
    final List<JSONObject> runs = AppServer.data().runs("2200000001");
    /**
     * Taken for each test instance before any edit. tearDown uses it to put the shared list back.
     */
    final List<JSONObject> saved = new ArrayList<JSONObject>(runs);

    void open() throws Exception {
        App.start();
        main = App.mainScreen();
        list = (RefreshListView) main.findViewById(R.id.home_list);
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
        runs.clear();
        runs.addAll(saved);
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Rows shown (the adapter holds the pull header and the load-more footer besides). */
    int rows() {
        // For example, 20 runs shown means an adapter count of 22.
        return list.getAdapter().getCount() - 2;
    }

    String row(int i) {
        // Offset by one to skip the header at position 0. The item is cast to Sport, so i must
        // stay below rows().
        return ((Sport) list.getAdapter().getItem(i + 1)).getSport_key();
    }

    TextView footer() {
        ListAdapter adapter = list.getAdapter();
        // The last adapter position is the footer. Its text tells whether more pages can be
        // loaded.
        return (TextView) adapter.getView(adapter.getCount() - 1, null, list);
    }

    void awaitRows(final int n, final String footer) throws Exception {
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return rows() == n && footer.equals(footer().getText().toString());
            }
        });
    }

    void touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        // x is fixed at 10 with metaState 0. DOWN at y 10, then MOVE and UP at y 200, drags the
        // list down by 190 pixels.
        list.onTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
    }

    @Test
    public void totalsAndTheListPageByPageToItsEnd() throws Exception {
        open();
        // The first page holds 20 of the 23 runs, and the footer offers more.
        awaitRows(20, "Load more");
        assertEquals("0001-1465868178", row(0));
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                // The size field shows "-" until the totals answer arrives, so the test waits for
                // it before reading the other figures.
                return !"-".equals(text(R.id.history_record_size));
            }
        });
        assertEquals("154.70", text(R.id.total_km_value));
        assertEquals("15.0", text(R.id.total_time_value));
        // The third figure is the pace of the fastest speed (3.66 m/s).
        assertEquals("4'33\"", text(R.id.pace_value));
        assertEquals("23", text(R.id.history_record_size));

        footer().performClick();
        // The second page adds the remaining 3 (20 + 3 = 23), and the footer changes once nothing
        // is left.
        awaitRows(23, "No more runs");
        assertEquals("0001-1462065726", row(22));
        // A click at the end must not load again: after the looper is idled, the count stays at
        // 23.
        footer().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(23, rows());
    }

    @Test
    public void pullToRefreshReloadsTheFirstPageAndTotals() throws Exception {
        open();
        awaitRows(20, "Load more");
        footer().performClick();
        awaitRows(23, "No more runs");
        // The run is copied through its JSON text so the stored run is not changed. The copy then
        // gets a later key and times, which makes it the expected first row after the refresh.
        JSONObject run = new JSONObject(runs.get(0).toString()).put("sport_key", "0001-1466000000")
                .put("create_at", 1466000000L).put("end_at", 1466001491L);
        runs.add(run);

        touch(MotionEvent.ACTION_DOWN, 10);
        touch(MotionEvent.ACTION_MOVE, 200);
        touch(MotionEvent.ACTION_UP, 200);
        // A refresh drops the loaded second page. The list goes back to 20 rows with "Load more",
        // even though 24 runs now exist.
        awaitRows(20, "Load more");
        assertEquals("0001-1466000000", row(0));
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return "24".equals(text(R.id.history_record_size));
            }
        });
        // The totals are fetched again too: 154.70 plus the copied run's distance gives 158.60 km.
        assertEquals("158.60", text(R.id.total_km_value));
    }

    @Test
    public void anEmptyHistory() throws Exception {
        // The list is cleared before open, so the very first requests already see no runs.
        runs.clear();
        open();
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return "0".equals(text(R.id.history_record_size));
            }
        });
        // With no rows, the footer shows its own empty-history text rather than the end-of-list
        // one.
        awaitRows(0, "No runs yet");
        assertEquals("0.00", text(R.id.total_km_value));
    }
}
