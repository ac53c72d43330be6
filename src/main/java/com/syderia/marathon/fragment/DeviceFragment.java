/*
 * Shows the bound watch's status page and lets the user unbind it. The page covers whether a
 * device is bound, the ICCID and IMEI held on the shared application object, and a phone number
 * fetched from the server. onAttach captures the host MainActivity, whose marathonApplication
 * holds the device, iccid and user that the other methods read, so the host must be a
 * MainActivity. Results from background callbacks reach the views through mHandler or
 * runOnUiThread. Unbinding goes unbindDialog, unbindInWatch, showUnBindSuccessDialog, then
 * unBindFinish, which clears the stored identity and restarts at LoginActivity.
 */
package com.syderia.marathon.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;

import com.syderia.aliwearapp.R;
import com.syderia.marathon.activity.LoginActivity;
import com.syderia.marathon.activity.MainActivity;
import com.syderia.marathon.activity.MsgCenterActivity;
import com.syderia.marathon.core.ActionCallbackListener;
import com.syderia.marathon.model.apimodel.PhoneInfo;
import com.syderia.marathon.utils.LogUtils;
import com.syderia.mylibrary.utils.DensityUtil;
import com.litesuits.android.async.Log;
import com.yunos.cloudkit.api.callback.BindingListener;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceBinder;
import com.yunos.cloudkit.utils.SingleToast;

public class DeviceFragment extends BaseFragment implements View.OnClickListener {
    @Bind(R.id.rl_msgcenter)
    RelativeLayout rl_msgcenter;
    @Bind(R.id.tv_deviceicon)
    ImageView tv_deviceicon;
    @Bind(R.id.tv_bind)
    TextView tv_bind;
    @Bind(R.id.tv_device_type)
    TextView tv_device_type;
    @Bind(R.id.tv_serial_number)
    TextView tv_serial_number;
    @Bind(R.id.rl_imei)
    RelativeLayout rl_imei;
    @Bind(R.id.tv_imei)
    TextView tv_imei;
    @Bind(R.id.rl_phone_umber)
    RelativeLayout rl_phone_number;
    @Bind(R.id.tv_phone_number)
    TextView tv_phone_number;
    private AlertDialog progressDialog;
    private AlertDialog myDialog;
    /**
     * Tag that setPhone puts on its messages and that mHandler checks before updating
     * tv_phone_number.
     */
    private int GET_PHONE = 0;

    /**
     * Field-initialised, so bound to the looper of the thread that constructs the fragment; it is
     * the only place tv_phone_number is written.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == GET_PHONE) {
                String phone = (String) msg.obj;
                tv_phone_number.setText(phone);
            }
        }
    };

    Context context;
    MainActivity mainActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The cast throws ClassCastException if the host is any other activity; everything below
        // relies on mainActivity.marathonApplication.
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Routes rl_msgcenter clicks to this fragment's onClick; tv_bind gets its own listener
        // below.
        setViewsOnClickListener(this, rl_msgcenter);

        // The cast requires the icon's parent to be a LinearLayout. The top margin is the status
        // bar height from getStatusBarHeight plus 30 dp converted by DensityUtil, which keeps the
        // icon below the status bar.
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) tv_deviceicon.getLayoutParams();
        param.topMargin = getStatusBarHeight() + DensityUtil.dip2px(context, 30.0F);
        tv_deviceicon.setLayoutParams(param);

        // The label is read once per view creation; after an unbind, unBindFinish updates it
        // directly.
        if (mainActivity.marathonApplication.device == null) {
            tv_bind.setText(getString(R.string.device_unbind));
        } else {
            tv_bind.setText(getString(R.string.device_bind));
        }

        tv_bind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no device bound there is nothing to unbind, so no dialog opens.
                if (mainActivity.marathonApplication.device != null) {
                    unbindDialog();
                }
            }
        });

        // A null iccid or IMEI shows "-", while an empty string is shown as empty.
        tv_serial_number.setText(mainActivity.marathonApplication.iccid == null ? "-" : mainActivity.marathonApplication.iccid);
        tv_imei.setText(mainActivity.marathonApplication.user.getImei() == null ? "-" : mainActivity.marathonApplication.user.getImei());

        // Runs on every view creation, so the number is re-fetched each time the view is rebuilt.
        getPhone(mainActivity.marathonApplication.iccid, mainActivity.marathonApplication.user.getImei());

        // Built once here, shown when the user confirms an unbind, and closed through
        // dismissProgressDialog. It is not cancelable, so it cannot be backed out of while the
        // unbind request is pending.
        progressDialog = new AlertDialog.Builder(mainActivity).setView(R.layout.layout_progress).create();
        progressDialog.setCancelable(false);
    }

    private void getPhone(String iccid, String imei) {
        // Nulls become "" so the equals checks below cannot throw and the request receives empty
        // strings for missing values.
        if (iccid == null) {
            iccid = "";
        }

        if (imei == null) {
            imei = "";
        }

        // The placeholder is shown before the request so a stale number is not left on screen; it
        // stays when both identifiers are missing or the call fails.
        setPhone(getString(R.string.null_data));

        // The server call is skipped only when both identifiers are missing; either one alone is
        // enough to query.
        if (iccid.equals("") && imei.equals("")) {
            return;
        }

        // The thread the callback runs on is not known here, so both outcomes go through setPhone
        // rather than touching the view directly.
        mainActivity.marathonApplication.appAction.getPhoneNumber(iccid, imei, new ActionCallbackListener<PhoneInfo, com.syderia.marathon.model.Error>() {

            @Override
            public void onSuccess(PhoneInfo data) {
                setPhone(data.getPhone());
            }

            @Override
            public void onFalure(com.syderia.marathon.model.Error error) {
                setPhone(getString(R.string.null_data));
                // String.valueOf logs the text "null" when no Error object is supplied.
                Log.e("jdoe", String.valueOf(error == null ? null : error.getMessage()));
            }
        });
    }

    /**
     * Callable from any thread: the message carries GET_PHONE so mHandler applies the number on
     * its own thread.
     */
    private void setPhone(String number) {
        Message msg = new Message();
        msg.obj = number;
        msg.what = GET_PHONE;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onClick(View v) {
        // Only rl_msgcenter is registered with this listener, so it is the only case handled.
        switch (v.getId()) {
            case R.id.rl_msgcenter:
                startActivity(context, MsgCenterActivity.class);
                break;
        }
    }

    /**
     * 获取状态栏高度
     */
    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name; an id of 0 means it was not
        // found, and the method then returns 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * 解绑inWatch成功后的对话框
     */
    public void showUnBindSuccessDialog() {
        // Called from the unbind callback, whose thread is not known, so the dialog is built and
        // shown on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(mainActivity).setTitle(getString(R.string.note))
                        .setMessage(getString(R.string.unbind_success_note))
                        .setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                unBindFinish();
                            }
                        }).create();
                // Not cancelable, so the positive button, and with it unBindFinish, is the only
                // way to close it.
                dialog.setCancelable(false);
                dialog.show();
            }
        });
    }

    /**
     * Clears the device and every stored identifier before launching LoginActivity and finishing
     * MainActivity. From then on, a tv_bind click finds no device and does nothing.
     */
    private void unBindFinish() {
        tv_bind.setText(getString(R.string.device_unbind));
        mainActivity.marathonApplication.device = null;
        mainActivity.marathonApplication.user.setImei(null);
        mainActivity.marathonApplication.user.setSn(null);
        mainActivity.marathonApplication.iccid = null;
        startActivity(new Intent(mainActivity, LoginActivity.class));
        mainActivity.finish();
    }

    /**
     * 解绑inWatch
     */
    private void unbindInWatch(Device device) {
        DeviceBinder deviceBinder = device.getDeviceBinder();
        // Unbinds over the device's default connection; the outcome arrives only through the
        // BindingListener callbacks.
        deviceBinder.unbindDevice(device.getDefaultDeviceConnection(), new BindingListener() {
            @Override
            public void onSuccess(final int responseCode) {
                // dismissProgressDialog posts to the UI thread itself, so it can be called
                // directly from this callback.
                dismissProgressDialog();

                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SingleToast.show(context, getString(R.string.unbind_inWatch_success) + ", responseCode=" + responseCode);
                    }
                });

                // Passes null for both values to the application's setImeiSn; unBindFinish later
                // also nulls the user's IMEI, SN and iccid directly.
                mainActivity.marathonApplication.setImeiSn(null, null);

                showUnBindSuccessDialog();
            }

            @Override
            public void onFail(final int responseCode) {
                // Failure leaves the stored device and identifiers untouched, so the user can try
                // again from tv_bind.
                LogUtils.i("解绑inwatch失败, responseCode=" + responseCode);
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SingleToast.show(context, getString(R.string.unbind_inWatch_failed) + ", responseCode=" + responseCode);
                    }
                });

                dismissProgressDialog();
            }
        });
    }

    /**
     * Only reached through tv_bind when a device is bound, which the getCuuid call at the end
     * relies on.
     */
    private void unbindDialog() {
        myDialog = new AlertDialog.Builder(mainActivity).create();
        myDialog.show();
        // Set after show(), because AlertDialog builds its own content when first shown and would
        // replace a view set earlier.
        myDialog.getWindow().setContentView(R.layout.dialog);
        myDialog.getWindow().findViewById(R.id.dialog_btn_right).setBackgroundResource(R.mipmap.btn_continue);
        myDialog.getWindow().findViewById(R.id.dialog_btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();

                progressDialog.show();
                // Reads the device again at click time rather than capturing it when the dialog
                // opened.
                unbindInWatch(mainActivity.marathonApplication.device);
            }
        });
        myDialog.getWindow().findViewById(R.id.dialog_btn_left).setBackgroundResource(R.mipmap.btn_give_up);
        myDialog.getWindow().findViewById(R.id.dialog_btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });
        TextView dialog_context = (TextView) myDialog.getWindow().findViewById(R.id.dialog_context);
        dialog_context.setText(getString(R.string.is_unbind) + mainActivity.marathonApplication.device.getCuuid());
    }

    /**
     * May be called from callback threads. The isShowing check makes a second or early call
     * harmless.
     */
    public void dismissProgressDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }
}
