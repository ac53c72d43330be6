/*
 * Adapts a list of runs to a ListView. Each row reuses or builds a HistoryRecordViewItem and fills
 * it from that position's Sport.
 */
package com.syderia.marathon.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.syderia.marathon.model.Sport;
import com.syderia.marathon.view.HistoryRecordViewItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the run history. Each row's tag is its Sport, which a row click reads.
 */
public class HistoryRecordAdapter extends BaseAdapter {
    private Context context;
    private List<Sport> list = new ArrayList<>();

    public HistoryRecordAdapter(Context context) {
        this.context = context;
    }

    /**
     * Takes the whole list to show; null shows nothing.
     */
    public void update(List<Sport> sports) {
        // The given list is kept, not copied. The caller must call notifyDataSetChanged for the
        // view to redraw.
        list = sports == null ? new ArrayList<Sport>() : sports;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Sport getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever update reorders or replaces the
        // list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only if it is a HistoryRecordViewItem; anything else gets a
        // fresh item.
        HistoryRecordViewItem item = convertView instanceof HistoryRecordViewItem
                ? (HistoryRecordViewItem) convertView : new HistoryRecordViewItem(context);
        Sport sport = getItem(position);
        item.setupView(sport);
        item.setTag(sport);
        return item;
    }
}
