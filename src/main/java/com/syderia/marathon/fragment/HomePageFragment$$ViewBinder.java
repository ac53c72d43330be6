/*
 * Copies views from a layout into the fields of a HomePageFragment and clears them again. bind
 * looks up each of the seven views by id in source through the Finder, which fails when a view is
 * missing, and casts each view to the field's declared type. unbind sets the same seven fields
 * back to null, so the two methods must list the same fields.
 */
package com.syderia.marathon.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.syderia.aliwearapp.R;

public class HomePageFragment$$ViewBinder<T extends HomePageFragment> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        // Reused for every lookup; it only carries a found view to the cast on the next line, and
        // the quoted text names the field in the Finder's error message.
        View view;
        view = finder.findRequiredView(source, R.id.iv_header, "field 'iv_header'");
        target.iv_header = finder.castView(view, R.id.iv_header, "field 'iv_header'");
        view = finder.findRequiredView(source, R.id.tv_name, "field 'tv_name'");
        target.tv_name = finder.castView(view, R.id.tv_name, "field 'tv_name'");
        view = finder.findRequiredView(source, R.id.home_list, "field 'home_list'");
        target.home_list = finder.castView(view, R.id.home_list, "field 'home_list'");
        view = finder.findRequiredView(source, R.id.total_km_value, "field 'total_km_value'");
        target.total_km_value = finder.castView(view, R.id.total_km_value, "field 'total_km_value'");
        view = finder.findRequiredView(source, R.id.total_time_value, "field 'total_time_value'");
        target.total_time_value = finder.castView(view, R.id.total_time_value, "field 'total_time_value'");
        view = finder.findRequiredView(source, R.id.pace_value, "field 'pace_value'");
        target.pace_value = finder.castView(view, R.id.pace_value, "field 'pace_value'");
        view = finder.findRequiredView(source, R.id.history_record_size, "field 'history_record_size'");
        target.history_record_size = finder.castView(view, R.id.history_record_size, "field 'history_record_size'");
    }

    /**
     * After this runs, the fragment's view fields are null, so any code that touches them must run
     * between bind and unbind.
     */
    @Override
    public void unbind(T target) {
        target.iv_header = null;
        target.tv_name = null;
        target.home_list = null;
        target.total_km_value = null;
        target.total_time_value = null;
        target.pace_value = null;
        target.history_record_size = null;
    }
}
