/*
 * Binds the six views EditActivateSimFragment uses (the toolbar, the next button, three input
 * fields and the tips label) into its fields by id. findRequiredView fails with the quoted field
 * description if any id is missing from the inflated layout. unbind nulls the same six fields, so
 * any field added to bind needs a matching line there.
 */
package com.syderia.marathon.fragment;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.syderia.aliwearapp.R;

public class EditActivateSimFragment$$ViewBinder<T extends EditActivateSimFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.btn_next, "field 'btn_next'");
    target.btn_next = finder.castView(view, R.id.btn_next, "field 'btn_next'");
    view = finder.findRequiredView(source, R.id.my_name, "field 'my_name'");
    target.my_name = finder.castView(view, R.id.my_name, "field 'my_name'");
    view = finder.findRequiredView(source, R.id.my_id, "field 'my_id'");
    target.my_id = finder.castView(view, R.id.my_id, "field 'my_id'");
    view = finder.findRequiredView(source, R.id.my_addr, "field 'my_addr'");
    target.my_addr = finder.castView(view, R.id.my_addr, "field 'my_addr'");
    view = finder.findRequiredView(source, R.id.tips, "field 'tips'");
    target.tips = finder.castView(view, R.id.tips, "field 'tips'");
  }

  /**
   * Clears every field bind assigned so the fragment holds no views after teardown.
   */
  @Override public void unbind(T target) {
    target.toolbar = null;
    target.btn_next = null;
    target.my_name = null;
    target.my_id = null;
    target.my_addr = null;
    target.tips = null;
  }
}
