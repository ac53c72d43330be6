/*
 * Shows one history record row with its date, distance and duration. Every constructor inflates
 * the row layout and caches its three text views, so setupView can be called right after
 * construction to fill them from a Sport object.
 */
package com.syderia.marathon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syderia.aliwearapp.R;
import com.syderia.marathon.model.Sport;
import com.syderia.marathon.utils.DataUtils;

public class HistoryRecordViewItem extends FrameLayout {
    private RelativeLayout main;
    private TextView date,distance,duration;

    public HistoryRecordViewItem(Context context) {
        super(context);
        initView();
    }

    public HistoryRecordViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public HistoryRecordViewItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public void setupView(Sport sprot){
        // Dates are formatted as month and day only, so records from different years on the same
        // day show the same text.
        date.setText(DataUtils.longToString(sprot.getCreate_at(),"MM-dd"));
        distance.setText(DataUtils.mToKm(sprot.getDistance()));
        duration.setText(DataUtils.secondToTimeString(sprot.getDuration())) ;
        // Speed is only logged; it is not shown in the row.
        Log.d("devtag","Speed="+sprot.getSpeed());
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    private void initView() {
        // The layout is inflated with attachToRoot false and then added explicitly, so the
        // RelativeLayout becomes the single child of this FrameLayout.
        main=(RelativeLayout) LayoutInflater.from(getContext())
                .inflate(R.layout.history_record_view_item, this, false);
        addView(main);

        // The lookups go through main, the inflated child that holds the three ids.
        date=(TextView)main.findViewById(R.id.history_record_item_date);
        distance=(TextView)main.findViewById(R.id.history_record_item_distance);
        duration=(TextView)main.findViewById(R.id.history_record_item_duration);
    }
}
