/*
 * Queries a device's mobile data usage, call-charge balance and phone number, and requests or
 * checks SMS verification codes, all through CloudDataCenter. The usage, balance and number
 * queries send a cloud request and also register an observer on the device's default connection,
 * because the answer can arrive as a server push on a named topic. A timed wrapper around each
 * observer removes it and reports -1 if no push arrives in time. The public query methods also
 * report start, success and failure events through UTMini.
 */
package com.yunos.cloudkit.cloud.api;

import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.cloud.impl.CloudDataCenter;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.impl.DeviceConnectionImplBase;
import com.yunos.cloudkit.devices.impl.ServerDataObserverModel;
import com.yunos.cloudkit.init.YunOSCloudKit;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.tools.UTMini;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 设备流量和套餐查询管理
 *
 */
public class DeviceSimCardManager {

    private static final String TAG = DeviceSimCardManager.class.getSimpleName();
    private static DeviceSimCardManager sInstance;

    private DeviceSimCardManager() {

    }

    /**
     * 获取实例对象
     * 
     * @return 实例对象，未初始化时为 null
     */
    public synchronized static DeviceSimCardManager instance() {
        // The object is created even before initialisation, so the same instance is returned once
        // init has happened; whether null comes back depends only on the hasInit check below.
        if (null == sInstance) {
            sInstance = new DeviceSimCardManager();
        }

        if (YunOSCloudKit.hasInit("DeviceSimCardManager's instance")) {
            return sInstance;
        }

        return null;
    }

    /**
     * 获取设备流量
     * 
     * @param device 设备对象
     * @param phonenum 手机号
     * @param callback 回调
     */
    public void getDeviceDataflow(final Device device, final String phonenum, final CallCloudCallback callback) {
        UTMini.sendUTData(UTMini.GET_DEVICE_DATAFLOW);

        // "opFlow" selects the data-usage answer; the wrapper forwards to the caller first and
        // logs success after, while on failure it logs the code before forwarding.
        getDeviceMobileInfo(device, "opFlow", phonenum, new CallCloudCallback() {

            @Override
            public void onSuccess(String data) {
                callback.onSuccess(data);

                UTMini.sendUTData(UTMini.GET_DEVICE_DATAFLOW_SUCCESS);
            }

            @Override
            public void onFail(int reponseCode) {
                UTMini.sendUTData(UTMini.GET_DEVICE_DATAFLOW_FAILED, reponseCode, "");

                callback.onFail(reponseCode);
            }
        });

    }

    /**
     * 获取设备话费余额
     * 
     * @param device 设备对象
     * @param phonenum 手机号
     * @param callback 回调
     */
    public void getDeviceChargeBalance(final Device device, final String phonenum, final CallCloudCallback callback) {
        UTMini.sendUTData(UTMini.GET_DEVICE_CHARGE_BALANCE);

        // Same flow as the data-usage query, with "opBalance" picking the balance answer out of
        // the shared push topic.
        getDeviceMobileInfo(device, "opBalance", phonenum, new CallCloudCallback() {

            @Override
            public void onSuccess(String data) {
                callback.onSuccess(data);

                UTMini.sendUTData(UTMini.GET_DEVICE_CHARGE_BALANCE_SUCCESS);
            }

            @Override
            public void onFail(int reponseCode) {
                UTMini.sendUTData(UTMini.GET_DEVICE_CHARGE_BALANCE_FAILED, reponseCode, "");

                callback.onFail(reponseCode);
            }
        });
    }

    /**
     * 获取设备号码
     * 
     * @param device 设备
     * @param callback 回调
     */
    public void getDevicePhoneNumber(Device device, final CallCloudCallback callback) {
        UTMini.sendUTData(UTMini.GET_DEVICE_PHONENUMBER);

        DeviceConnectionImplBase connIntl = (DeviceConnectionImplBase) device.getDefaultDeviceConnection();
        // Without a default connection no push observer is set up, and only the cloud request
        // below can answer.
        if (null != connIntl) {

            final DeviceConnection.ServerDataObserver observer = new DeviceConnection.ServerDataObserver() {

                @Override
                public void onReceiveData(final String message, final String type, final String occurTime) {
                    try {
                        // The push must be a JSON object with a "phone" field; bad JSON or a
                        // missing field reports -5, and the raw message goes into the failure
                        // event.
                        JSONObject jsonobj = new JSONObject(message);
                        final String phoneNumber = jsonobj.getString("phone");
                        callback.onSuccess(phoneNumber);

                        UTMini.sendUTData(UTMini.GET_DEVICE_PHONENUMBER_SUCCESS);
                    }
                    catch (JSONException e) {
                        callback.onFail(-5);

                        UTMini.sendUTData(UTMini.GET_DEVICE_PHONENUMBER_FAILED, -5, message);
                    }

                    // Removed after one push whether or not it parsed, so any later push on this
                    // topic is ignored.
                    connIntl.unRegisterServerDataObserver(this, "idc.sms.pushPhone");
                }
            };

            // The wrapped registration calls onTimeout after 30000 ms (30 s). It then removes the
            // observer and reports -1.
            connIntl.registerServerDataObserver(new ServerDataObserverModel(observer,
                    30000) {

                @Override
                public void onTimeout() {
                    CKLOG.Info(TAG, "getDeviceMobileInfo timeout");
                    connIntl.unRegisterServerDataObserver(observer, "idc.sms.pushPhone");
                    callback.onFail(-1);

                    UTMini.sendUTData(UTMini.GET_DEVICE_PHONENUMBER_FAILED, -1, "timeout");
                }

            }, "idc.sms.pushPhone");
        }

        // Sent whether or not the observer was registered, and given the same callback the
        // observer and timeout use.
        CloudDataCenter.instance().getDevicePhoneNumber(device.getCuuid(), callback);
    }

    /**
     * Shared by the usage and balance queries: key names both the text looked for in a push on
     * "result.device.mobilePackage" and the query sent to the cloud, and the observer waits up to
     * 60000 ms.
     */
    private void getDeviceMobileInfo(final Device device, final String key, final String phonenum,
            final CallCloudCallback listener) {
        DeviceConnectionImplBase connIntl = (DeviceConnectionImplBase) device.getDefaultDeviceConnection();
        if (null != connIntl) {

            final DeviceConnection.ServerDataObserver observer = new DeviceConnection.ServerDataObserver() {

                @Override
                public void onReceiveData(final String message, final String type, final String occurTime) {
                    // Only a push containing key is forwarded, but any push on this topic removes
                    // the observer; for example, an opBalance reply arriving while waiting for
                    // opFlow ends the wait without a result or a timeout.
                    if (message.contains(key)){
                        CKLOG.Debug(TAG, key + message);

                        listener.onSuccess(message);
                    }

                    connIntl.unRegisterServerDataObserver(this, "result.device.mobilePackage");
                }
            };

            connIntl.registerServerDataObserver(new ServerDataObserverModel(observer,
                    60000) {

                @Override
                public void onTimeout() {
                    CKLOG.Info(TAG, "getDeviceMobileInfo timeout");

                    connIntl.unRegisterServerDataObserver(observer, "result.device.mobilePackage");
                    listener.onFail(-1);
                }

            }, "result.device.mobilePackage");
        }

        // Issued regardless of the connection check, with the same listener that the observer and
        // timeout report to.
        CloudDataCenter.instance().getDeviceBalance(device.getCuuid(), key, phonenum, listener);
    }

    /**
     * 获取校验码
     * 
     * @param phoneNum 手机号
     * @param callback 回调
     */
    public void getVerificationCode(String phoneNum, CallCloudCallback callback) {
        // Requesting a code needs no extra fields, so an empty object is sent.
        JSONObject parmas = new JSONObject();

        CloudDataCenter.instance().doVerificationCode(phoneNum, "idc.sms.getCheckCode", parmas, callback);
    }

    /**
     * 检查校验码是否有效
     * 
     * @param phoneNum 手机号
     * @param checkCode 校验码
     * @param callback 回调
     */
    public void checkVerificationCode(String phoneNum, String checkCode, CallCloudCallback callback) {
        try {
            JSONObject parmas = new JSONObject();
            parmas.put("checkCode", checkCode);

            CloudDataCenter.instance().doVerificationCode(phoneNum, "idc.sms.validateCheckCode", parmas, callback);
        }
        catch (JSONException e) {
            // Failure to build the parameters reports -1 without contacting the cloud.
            e.printStackTrace();
            callback.onFail(-1);
        }
    }

}
