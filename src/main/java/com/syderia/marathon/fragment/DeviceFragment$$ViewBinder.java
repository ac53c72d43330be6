/*
 * Looks up each of the nine views DeviceFragment declares and stores it in the field of the same
 * role, then clears those fields again in unbind. findRequiredView fails with the quoted field
 * description if an id is absent from the inflated layout. castView casts the view to the field's
 * declared type, so a layout/field type mismatch surfaces here at bind time.
 */
package com.syderia.marathon.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.syderia.aliwearapp.R;

public class DeviceFragment$$ViewBinder<T extends DeviceFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.rl_msgcenter, "field 'rl_msgcenter'");
    target.rl_msgcenter = finder.castView(view, R.id.rl_msgcenter, "field 'rl_msgcenter'");
    view = finder.findRequiredView(source, R.id.tv_deviceicon, "field 'tv_deviceicon'");
    target.tv_deviceicon = finder.castView(view, R.id.tv_deviceicon, "field 'tv_deviceicon'");
    view = finder.findRequiredView(source, R.id.tv_bind, "field 'tv_bind'");
    target.tv_bind = finder.castView(view, R.id.tv_bind, "field 'tv_bind'");
    view = finder.findRequiredView(source, R.id.tv_device_type, "field 'tv_device_type'");
    target.tv_device_type = finder.castView(view, R.id.tv_device_type, "field 'tv_device_type'");
    view = finder.findRequiredView(source, R.id.tv_serial_number, "field 'tv_serial_number'");
    target.tv_serial_number = finder.castView(view, R.id.tv_serial_number, "field 'tv_serial_number'");
    view = finder.findRequiredView(source, R.id.rl_imei, "field 'rl_imei'");
    target.rl_imei = finder.castView(view, R.id.rl_imei, "field 'rl_imei'");
    view = finder.findRequiredView(source, R.id.tv_imei, "field 'tv_imei'");
    target.tv_imei = finder.castView(view, R.id.tv_imei, "field 'tv_imei'");
    // The layout id is rl_phone_umber while the field is rl_phone_number. This pairing mirrors the
    // @Bind annotation in DeviceFragment, so both must be changed together.
    view = finder.findRequiredView(source, R.id.rl_phone_umber, "field 'rl_phone_number'");
    target.rl_phone_number = finder.castView(view, R.id.rl_phone_umber, "field 'rl_phone_number'");
    view = finder.findRequiredView(source, R.id.tv_phone_number, "field 'tv_phone_number'");
    target.tv_phone_number = finder.castView(view, R.id.tv_phone_number, "field 'tv_phone_number'");
  }

  /**
   * Must mirror bind: every field assigned there is set back to null here, so the fragment keeps
   * no view references after teardown.
   */
  @Override public void unbind(T target) {
    target.rl_msgcenter = null;
    target.tv_deviceicon = null;
    target.tv_bind = null;
    target.tv_device_type = null;
    target.tv_serial_number = null;
    target.rl_imei = null;
    target.tv_imei = null;
    target.rl_phone_number = null;
    target.tv_phone_number = null;
  }
}
