/*
 * Shows one finished run, passed in the intent, and lets the user share it. initData fills the
 * figure views from the Sport at once, then asks the server for the run's track. When the track
 * arrives, it is kept in the static recordsList, and kmPaces derives the fastest and slowest
 * kilometre from it. A tap on share copies the run's figures into a DisSport as display strings
 * and opens ShareActivityDialog. If share is tapped before the track reply arrives, fastPace and
 * slowPace are still null and go out as "-".
 */
package com.syderia.marathon.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.syderia.aliwearapp.R;
import com.syderia.marathon.core.ActionCallbackListener;
import com.syderia.marathon.model.DisSport;
import com.syderia.marathon.model.Error;
import com.syderia.marathon.model.Records;
import com.syderia.marathon.model.Sport;
import com.syderia.marathon.model.apimodel.SportItem;
import com.syderia.marathon.share.ShareActivityDialog;
import com.syderia.marathon.utils.DataUtils;
import com.syderia.marathon.utils.LogUtils;

import java.util.List;

/**
 * One run (the Sport in extra "sport"): its figures, and its track fetched from the server. Share
 * opens the share screen with the run as a DisSport and the track in recordsList.
 */
public class HistorySportDataActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The track of the run on show; the share screen draws it.
     */
    public static List<Records> recordsList;
    Sport sport;
    String fastPace;
    String slowPace;

    @Override
    public int getLayoutID() {
        return R.layout.activity_history_sport_data;
    }

    @Override
    protected void initViews() {
        super.initViews();
        setToolbar_title(getString(R.string.running_detail));
        findViewById(R.id.bt_share).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // The extra must be present: getParcelableExtra returns null when it is absent, and every
        // line below dereferences sport.
        sport = getIntent().getParcelableExtra("sport");
        // recordsList is static and outlives this screen, so it is cleared here; until this run's
        // reply arrives, the share screen finds null rather than the previous run's track.
        recordsList = null;
        ((TextView) findViewById(R.id.tv_sport_date)).setText(DataUtils.longToString(sport.getCreate_at(), null));
        ((TextView) findViewById(R.id.tv_sport_distance)).setText(DataUtils.mToKm(sport.getDistance()) + " km");
        ((TextView) findViewById(R.id.tv_sport_duration)).setText(DataUtils.secondToTimeString(sport.getDuration()));
        ((TextView) findViewById(R.id.tv_sport_pace)).setText(pace());
        ((TextView) findViewById(R.id.tv_sport_heart_rate)).setText(sport.getHeart_rate() + " bpm");
        ((TextView) findViewById(R.id.tv_sport_step)).setText(sport.getStep() + " steps");
        ((TextView) findViewById(R.id.tv_sport_cal)).setText(sport.getCal() + " kcal");
        // The server names the run by sport_key, not by id, and the user id comes from the
        // signed-in account. On failure only a log line is written, so the paces stay null.
        marathonApplication.appAction.getSportItemTrack(marathonApplication.user.getUserId(), sport.getSport_key(),
                new ActionCallbackListener<SportItem, Error>() {
                    @Override
                    public void onSuccess(SportItem data) {
                        recordsList = data.getRecords();
                        kmPaces();
                    }

                    @Override
                    public void onFalure(Error error) {
                        LogUtils.i("get sport item track falure");
                    }
                });
    }

    private String pace() {
        // Pace is seconds per kilometre from total seconds and metres: 1500 s over 5000 m gives
        // 1500*1000/5000 = 300, shown as 5'00". A distance of zero shows "-" instead of dividing
        // by zero.
        return sport.getDistance() > 0 ? DataUtils.paceString((int) (sport.getDuration() * 1000f / sport.getDistance())) : "-";
    }

    /**
     * The fastest and slowest kilometre of the track.
     */
    private void kmPaces() {
        // These start values let the first positive km_time replace both fast and slow. Only
        // points with a positive km_time take part.
        int fast = Integer.MAX_VALUE;
        int slow = 0;
        if (recordsList != null) {
            for (Records records : recordsList) {
                if (records.getKm_time() > 0) {
                    fast = Math.min(fast, records.getKm_time());
                    slow = Math.max(slow, records.getKm_time());
                }
            }
        }
        // slow stays 0 when no point has a positive km_time, including a null or empty track, and
        // that case shows "-". Testing slow also keeps Integer.MAX_VALUE away from paceString.
        // Example: km_times 290, 0 and 310 give 4'50" and 5'10".
        fastPace = slow > 0 ? DataUtils.paceString(fast) : "-";
        slowPace = slow > 0 ? DataUtils.paceString(slow) : "-";
    }

    @Override
    public void onClick(View v) {
        // Each value is turned into the string the share screen displays. Distance goes both raw
        // in metres and as kilometres with two decimals.
        DisSport disSport = new DisSport();
        disSport.setSport_key(sport.getSport_key());
        disSport.setId(sport.getId());
        disSport.setUser_id(sport.getUser_id());
        disSport.setCreate_at(DataUtils.longToString(sport.getCreate_at(), null));
        disSport.setEnd_at(DataUtils.longToString(sport.getEnd_at(), null));
        disSport.setDistance(String.valueOf(sport.getDistance()));
        disSport.setTotalDistance(DataUtils.mToKm(sport.getDistance()));
        disSport.setDuration(DataUtils.secondToTimeString(sport.getDuration()));
        disSport.setPace(pace());
        disSport.setFastPace(fastPace == null ? "-" : fastPace);
        disSport.setSlowPace(slowPace == null ? "-" : slowPace);
        disSport.setSpeed(String.valueOf(sport.getSpeed()));
        disSport.setHeart_rate(String.valueOf(sport.getHeart_rate()));
        disSport.setStep(String.valueOf(sport.getStep()));
        disSport.setCal(String.valueOf(sport.getCal()));
        Intent intent = new Intent(this, ShareActivityDialog.class);
        intent.putExtra("sport", disSport);
        startActivity(intent);
    }
}
