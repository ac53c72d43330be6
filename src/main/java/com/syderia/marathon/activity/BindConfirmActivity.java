/*
 * Builds the device from the scanned data when the bind button is pressed and asks the SDK to bind
 * it over the device's default connection. On success it returns to the previous screen; on
 * failure it shows the code in a toast. SDK callbacks move onto the UI thread before they touch
 * the application or views.
 */
package com.syderia.marathon.activity;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.syderia.aliwearapp.R;
import com.yunos.cloudkit.api.callback.BindingListener;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceManager;

/**
 * Binds the watch whose QR code (extra "scandata") the login screen scanned. It shows the sn and
 * IMEI read from the code; once bound, the watch becomes the app's device and the login screen
 * beneath opens the main tabs.
 */
public class BindConfirmActivity extends BaseActivity implements View.OnClickListener {
    String scandata;

    @Override
    public int getLayoutID() {
        return R.layout.activity_bind_confirm;
    }

    @Override
    protected void initViews() {
        super.initViews();
        setToolbar_title(getString(R.string.bind_confirm));
        findViewById(R.id.bt_bind).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // The SN and IMEI shown come from the application's user, not from scandata; scandata is
        // used only when binding.
        scandata = getIntent().getStringExtra("scandata");
        ((TextView) findViewById(R.id.tv_bind_sn)).setText("SN: " + marathonApplication.user.getSn());
        ((TextView) findViewById(R.id.tv_bind_imei)).setText("IMEI: " + marathonApplication.user.getImei());
    }

    @Override
    public void onClick(View v) {
        final Device device = DeviceManager.instance().createDevice(scandata);
        // With no device, a toast is shown and the screen stays open for another try.
        if (device == null) {
            showToast(getString(R.string.bind_error_please_use_marathon_watch), Toast.LENGTH_LONG);
            return;
        }
        device.getDeviceBinder().bindDevice(device.getDefaultDeviceConnection(), new BindingListener() {
            @Override
            public void onSuccess(int responseCode) {
                // The callback runs through runOnUiThread, so the device is stored and the screen
                // closed on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Stored before finish, so the screen beneath finds the bound watch in the
                        // application when it resumes.
                        marathonApplication.device = device;
                        finish();
                    }
                });
            }

            @Override
            public void onFail(final int responseCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The response code follows the failure text, so different failures can be
                        // told apart.
                        showToast(getString(R.string.bind_fail) + " " + responseCode, Toast.LENGTH_LONG);
                    }
                });
            }
        });
    }
}
