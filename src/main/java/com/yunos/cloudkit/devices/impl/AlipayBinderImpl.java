/*
 * Binds Alipay through a BLE-connected device. bindAlipay packs a bind-auth command with the
 * profile's device id and sends it over the connection. When the device answers with success,
 * startAlipayBindPage checks the installed Alipay app through GetAlipayState. It then either
 * reports that state or launches the Alipay bind page. Failures are mapped to result codes and
 * delivered to the caller's OnResultCallback.
 */
package com.yunos.cloudkit.devices.impl;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.yunos.cloudkit.api.callback.OnResultCallback;
import com.yunos.cloudkit.api.callback.SendDataCallback;
import com.yunos.cloudkit.devices.api.AlipayBinder;
import com.yunos.cloudkit.init.CloudKitProfile;
import com.yunos.cloudkit.tools.CKLOG;

import org.json.JSONObject;

public class AlipayBinderImpl implements AlipayBinder {
    final String TAG = "AlipayBinderImpl";
    BluetoothDeviceConnection mBleConnection;

    AlipayBinderImpl(BluetoothDeviceConnection ble) {
        mBleConnection = ble;
    }

    @Override
    public void bindAlipay(final Activity activity, final OnResultCallback callback) {

        String deviceId = CloudKitProfile.instance().getDeviceId();
        JSONObject jsonData = BleDeviceCommand.packBindAuthInfo("alipay", 0, deviceId);

        // If packing returned null or there is no connection, -10 is reported at once and nothing
        // is sent.
        if (jsonData != null && mBleConnection != null) {

            // 先发命令到设备，等待反馈结果
            SendDataCallback sendCallback = new SendDataCallback(15, 5000) {

                @Override
                public void onSuccess(String data) {
                    // Runs only after the device confirms the bind command.
                    startAlipayBindPage(activity, callback);
                }

                @Override
                public void onFail(int errCode) {
                    CKLOG.Debug(TAG, "onFail failCode:" + errCode + ",tid=" + getSeqId());

                    // Codes -11, -10, -5 and -1 pass through unchanged, -2 is folded into -3, and
                    // anything else becomes -10000, so -4 reports -10000.
                    switch (errCode) {
                        case -11:
                        case -10:
                        case -5:
                        case -1:
                            // 原样传递错误码
                            callback.onResult(errCode);
                            break;
                        case -3:
                        case -2:
                            callback.onResult(-3);
                            break;
                        default:
                            callback.onResult(-10000);
                            break;
                    }
                }
            };

            mBleConnection.sendData(jsonData, 15, sendCallback);

        } else {
            // 命令打包失败或BLE连接尚未建立
            callback.onResult(-10);
        }
    }

    /**
     * 查询目前Alipay的状态
     */
    @Override
    public int GetAlipayState() {
        // Result codes: 0 means installed and supported, 210001 means the package is not found,
        // and 210002 means versionCode is 78 or lower, so 78 gives 210002 and 79 gives 0.
        int result = 0; // 已安装
        PackageManager pkManger = CloudKitProfile.instance().getContext().getPackageManager();
        try {
            PackageInfo packInfo = pkManger.getPackageInfo("com.eg.android.AlipayGphone", 0);
            CKLOG.Debug(TAG, "alipay versionName=" + packInfo.versionName + ", versionCode=" + packInfo.versionCode);

            if (packInfo.versionCode <= 78) {
                // 尚不支持该版本
                result = 210002;
            }

        } catch (PackageManager.NameNotFoundException e) {
            result = 210001;
        }

        return result;
    }

    /**
     * 进入alipay的绑定页面
     */
    private void startAlipayBindPage(final Activity activity, final OnResultCallback callback) {
        // A non-zero state is reported instead of opening the page.
        int state = GetAlipayState();
        if (state != 0) {
            callback.onResult(state);
            return;
        }

        Intent intent = new Intent();
        Uri uri = Uri.parse("alipays://platformapi/startapp?appId=20000523");
        intent.setData(uri);
        // Request code 204 lets the activity pick out this launch in onActivityResult.
        activity.startActivityForResult(intent, 204);

        // 210003 is reported as soon as the page is launched, not when binding finishes.
        callback.onResult(210003);
    }
}
