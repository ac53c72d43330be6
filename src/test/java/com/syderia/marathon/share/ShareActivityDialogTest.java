/*
 * Tests ShareActivityDialog as reached from the history detail screen. setUp signs in, fetches the
 * newest run through appAction and opens HistorySportDataActivity on it. It waits for the static
 * recordsList to fill, clicks share and keeps the intent that click starts. share() builds a fresh
 * dialog from that intent. The checks cover the summary fields, the map camera and visible region
 * against the track, map threads ending on destroy, the log line and toast for each share target,
 * the link without a run or with an encoded nickname, missing apps, and the back animation.
 */
package com.syderia.marathon.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.widget.TextView;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.syderia.aliwearapp.R;
import com.syderia.marathon.App;
import com.syderia.marathon.MarathonApplication;
import com.syderia.marathon.activity.HistorySportDataActivity;
import com.syderia.marathon.core.ActionCallbackListener;
import com.syderia.marathon.model.Error;
import com.syderia.marathon.model.Records;
import com.syderia.marathon.model.Sport;
import com.syderia.marathon.utils.DataUtils;
import com.yunos.cloudkit.Host;
import com.yunos.cloudkit.account.api.AccountManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;

import standin.signin.SignIn;

/**
 * The share screen as the history detail screen opens it: the signed-in user's newest run from
 * the app server replacement, its track in HistorySportDataActivity.recordsList.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityDialogTest {
    private Sport run;
    private Intent shareIntent;

    @Before
    public void openFromTheDetailScreen() throws Exception {
        MarathonApplication app = App.start();
        Host.login(AccountManager.instance());
        final Sport[] newest = new Sport[1];
        // Requests page 1 and keeps only the first item. Errors are ignored, so a failed fetch
        // leaves newest[0] null and the wait below never succeeds.
        app.appAction.getSportHistoryRecord(app.user.getUserId(), 1, new ActionCallbackListener<List<Sport>, Error>() {
            public void onSuccess(List<Sport> data) {
                newest[0] = data.get(0);
            }

            public void onFalure(Error error) {
            }
        });
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return newest[0] != null;
            }
        });
        run = newest[0];
        Intent intent = new Intent(app, HistorySportDataActivity.class).putExtra("sport", run);
        Activity detail = Robolectric.buildActivity(HistorySportDataActivity.class, intent).setup().get();
        // Share is clicked only after the track arrives, because the map checks read
        // HistorySportDataActivity.recordsList.
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return HistorySportDataActivity.recordsList != null;
            }
        });
        detail.findViewById(R.id.bt_share).performClick();
        // The intent is kept rather than launched, so each test starts its own dialog from it.
        shareIntent = shadowOf(detail).getNextStartedActivity();
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    private Activity share() {
        // Builds a new activity on each call, so one loop round's click cannot affect the next.
        return Robolectric.buildActivity(ShareActivityDialog.class, shareIntent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithTheRunsSummaryAndItsTrail() {
        Activity share = share();
        assertEquals(DataUtils.mToKm(run.getDistance()), text(share, R.id.share_value_km));
        assertEquals(DataUtils.secondToTimeString(run.getDuration()), text(share, R.id.share_time));
        assertEquals(String.valueOf(run.getHeart_rate()), text(share, R.id.share_heart));
        assertEquals(String.valueOf(run.getStep()), text(share, R.id.share_step));
        assertEquals(String.valueOf(run.getCal()), text(share, R.id.share_kcal));
        assertEquals("runner", text(share, R.id.share_name));
        // The camera is fitted to the trail's bounds (the map keeps its lines and markers to itself).
        List<Records> track = HistorySportDataActivity.recordsList;
        // Each bound starts at the opposite extreme, so the first record sets all four.
        double north = -90, south = 90, east = -180, west = 180;
        for (Records r : track) {
            north = Math.max(north, r.getLat());
            south = Math.min(south, r.getLat());
            east = Math.max(east, r.getLng());
            west = Math.min(west, r.getLng());
        }
        LatLng target = ((MapView) share.findViewById(R.id.share_map_view)).getMap().getCameraPosition().target;
        // The target should be the centre of the box to within 1e-4 degrees. For example,
        // latitudes 30.0 to 30.2 put it at 30.1.
        assertEquals((north + south) / 2, target.latitude, 1e-4);
        assertEquals((east + west) / 2, target.longitude, 1e-4);
    }

    @Test
    public void theWholeTrailIsInView() {
        LatLngBounds shown = ((MapView) share().findViewById(R.id.share_map_view)).getMap().getProjection()
                .getVisibleRegion().latLngBounds;
        // Every point must lie inside the shown region, not only the extremes.
        for (Records r : HistorySportDataActivity.recordsList) {
            assertTrue(shown.contains(new LatLng(r.getLat(), r.getLng())));
        }
    }

    @Test
    public void closingTheScreenStopsTheMapsThreads() throws Exception {
        // Threads that exist before the dialog. Host.await keeps polling until no newer thread
        // whose name starts with "TaskRun" is still alive.
        final Set<Thread> before = Thread.getAllStackTraces().keySet();
        Robolectric.buildActivity(ShareActivityDialog.class, shareIntent).setup().pause().stop().destroy();
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                Set<Thread> left = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
                left.removeAll(before);
                for (Thread thread : left) {
                    if (thread.getName().startsWith("TaskRun")) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    @Test
    public void eachTargetHandsItsShareToUmengAndTheAnswerShowsItsToast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Installed so these two targets pass the installed check that
        // qqAndSinaSaySoWhenTheirAppIsNotInstalled runs without them.
        for (String pkg : new String[] {"com.tencent.mobileqq", "com.sina.weibo"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        int[] targets = {R.id.share_layout_qq, R.id.share_layout_qqzone, R.id.share_layout_weixin,
                R.id.share_layout_weixin_cirile, R.id.share_layout_sina, R.id.share_layout_alipay};
        String[] names = {"QQ", "QZONE", "WEIXIN", "WEIXIN_CIRCLE", "SINA", "ALIPAY"};
        // Where an entry is null, string concatenation writes the literal "null" into the expected
        // message.
        String[] titles = {null, null, "weixin", "Marathon", null, "Marathon"};
        // The link expected in every message carries the run's key, the user id, the avatar
        // address under the standin.cloud.url property (URL-encoded), and the nickname.
        String link = "http://share.example/share.html?sport_key=" + run.getSport_key() + "&user_id=2200000001"
                + "&avert=" + URLEncoder.encode(System.getProperty("standin.cloud.url") + "/avatar/runner.png", "UTF-8")
                + "&username=runner";
        for (int i = 0; i < targets.length; i++) {
            ShadowLog.clear();
            Activity share = share();
            share.findViewById(targets[i]).performClick();
            List<ShadowLog.LogItem> shared = ShadowLog.getLogsForTag("ShareAction");
            // Exactly one ShareAction line per click, so a target must not share twice.
            assertEquals(1, shared.size());
            assertEquals(app.getPackageName() + " shares to " + names[i] + ": " + titles[i] + " / Marathon " + link
                    + " with an image", shared.get(0).msg);
            assertEquals(names[i] + " 分享成功啦", ShadowToast.getTextOfLatestToast());
            assertTrue(share.isFinishing());
        }
    }

    @Test
    public void withoutARunTheLinkHasAnEmptySportKey() {
        // No intent extras: without a run, the sport_key parameter is empty but the link is still
        // built.
        Activity share = Robolectric.buildActivity(ShareActivityDialog.class).setup().get();
        ShadowLog.clear();
        share.findViewById(R.id.share_layout_qqzone).performClick();
        assertTrue(ShadowLog.getLogsForTag("ShareAction").get(0).msg.contains("share.html?sport_key=&user_id="));
    }

    @Test
    public void theNicknameIsEncodedInTheLink() {
        // Changes the sign-in settings in place through the static sSettings field. The finally
        // block puts back "runner", which the other tests expect as the username.
        Properties account = ReflectionHelpers.getStaticField(SignIn.class, "sSettings");
        account.setProperty("user.nick", "Li Lei & co");
        try {
            ShadowLog.clear();
            share().findViewById(R.id.share_layout_qqzone).performClick();
            // The space becomes %20 and the & becomes %26, so the nickname cannot add a parameter
            // to the link.
            assertTrue(ShadowLog.getLogsForTag("ShareAction").get(0).msg.endsWith("&username=Li%20Lei%20%26%20co with an image"));
        } finally {
            account.setProperty("user.nick", "runner");
        }
    }

    @Test
    public void qqAndSinaSaySoWhenTheirAppIsNotInstalled() {
        for (int target : new int[] {R.id.share_layout_qq, R.id.share_layout_sina}) {
            ShadowLog.clear();
            Activity share = share();
            share.findViewById(target).performClick();
            // Both targets show the same no_install_qq string, log no share, and still close the
            // dialog.
            assertEquals(share.getString(R.string.no_install_qq), ShadowToast.getTextOfLatestToast());
            assertTrue(ShadowLog.getLogsForTag("ShareAction").isEmpty());
            assertTrue(share.isFinishing());
        }
    }

    @Test
    public void backClosesTheScreenWithItsAnimation() {
        Activity share = share();
        share.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(share.isFinishing());
        // Back finishes the dialog with push_top_out as the enter animation and push_down_in as
        // the exit one.
        assertEquals(R.anim.push_top_out, shadowOf(share).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.push_down_in, shadowOf(share).getPendingTransitionExitAnimationResourceId());
    }
}
