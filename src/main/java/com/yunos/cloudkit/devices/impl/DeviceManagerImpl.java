/*
 * init restores devices from stored addresses and registers a receiver for data-dispatch
 * broadcasts. That receiver finds the device by the notice's cuuid and passes cmd, data and
 * occurTime to its connection's onReceiveSvrData. SyncDeviceList asks the cloud for the bound
 * devices, then rebuilds the list in updateDevices. Devices already known by cuuid keep their
 * existing objects, new ones are stored first, and devices missing from the reply are dropped.
 * createDevice builds a device from a scanned QR code without adding it to the list.
 */
package com.yunos.cloudkit.devices.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.OnResultCallback;
import com.yunos.cloudkit.cloud.api.CloudManager;
import com.yunos.cloudkit.cmns.CmnsBridgeService;
import com.yunos.cloudkit.devices.api.BindType;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceManager;
import com.yunos.cloudkit.devices.api.QrcodeInterpreter;
import com.yunos.cloudkit.devices.device.DeviceInfo;
import com.yunos.cloudkit.init.CloudKitProfile;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.tools.CommonUtils;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the devices bound to the account. The cloud's device list replaces them on each sync and
 * their records go to SharedPreferencesUtil, from which init restores them. Cloud notices for a
 * device ({"cmd":..,"data":..} in the notice content) go to its connection.
 */
public class DeviceManagerImpl extends DeviceManager {
    private static final String TAG = DeviceManagerImpl.class.getSimpleName();
    /**
     * Passed with 0 as the range arguments of the cloud's bound-device query.
     */
    private static final int SYNC_LIMIT = 50;

    private static DeviceManagerImpl sInstance = null;

    /**
     * A copy-on-write list lets the receiver and findDevice iterate while a sync replaces entries
     * on another thread.
     */
    private final List<Device> mDevices = new CopyOnWriteArrayList<Device>();
    private Context mContext = null;

    /**
     * The payload's content field is itself JSON text. A notice without content gives an empty
     * string there, fails to parse, and is logged as a bad notice.
     */
    private final BroadcastReceiver mDispatchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String server = intent.getStringExtra(CmnsBridgeService.cmnsIdcServerPayloadKey);
            if (server == null) {
                return;
            }
            try {
                JSONObject notice = new JSONObject(server);
                DeviceImpl device = findDevice(notice.optString("cuuid"));
                if (device == null) {
                    CKLOG.Debug(TAG, "notice for no known device: " + server);
                    return;
                }
                JSONObject content = new JSONObject(notice.optString("content"));
                ((DeviceConnectionImplBase) device.getDefaultDeviceConnection()).onReceiveSvrData(
                        content.optString("cmd"), content.optString("data"), notice.optString("occurTime"));
            } catch (JSONException e) {
                CKLOG.Error(TAG, "bad notice: " + server);
            }
        }
    };

    private DeviceManagerImpl() {
    }

    /**
     * Lazily created; synchronized so concurrent first calls share one instance.
     */
    public synchronized static DeviceManagerImpl instance() {
        if (sInstance == null) {
            sInstance = new DeviceManagerImpl();
        }
        return sInstance;
    }

    /**
     * Restores the devices known to the SDK's context and starts handing its notices to them;
     * once per context.
     */
    public synchronized void init() {
        Context context = CloudKitProfile.instance().getContext();
        // Calling init again with the same context returns here, so the device list is not
        // reloaded and the receiver is not registered twice.
        if (context == mContext) {
            return;
        }
        mContext = context;
        mDevices.clear();
        // Addresses with no stored device info are skipped.
        for (String address : SharedPreferencesUtil.getDeviceAddresses()) {
            DeviceInfo info = SharedPreferencesUtil.getDeviceInfo(address);
            if (info != null) {
                mDevices.add(newDevice(address, info));
            }
        }
        context.registerReceiver(mDispatchReceiver,
                new IntentFilter(CmnsBridgeService.cmnsDataDispatch));
    }

    @Override
    public void SyncDeviceList(final OnResultCallback callback) {
        // The callback gets 0 on success, -42 when the reply's code is not 0 (a missing code reads
        // as -1), and -5 when the reply is not JSON. Otherwise it gets the failure's response code
        // unchanged. For example, {"code":3} yields -42.
        CloudManager.instance().getUserBindDevices(0, SYNC_LIMIT, new CallCloudCallback() {
            @Override
            public void onSuccess(String data) {
                int result;
                try {
                    JSONObject reply = new JSONObject(data);
                    if (reply.optInt("code", -1) != 0) {
                        result = -42;
                    } else {
                        // A reply with code 0 but no values array gives null here, so
                        // updateDevices loops zero times and empties the list.
                        updateDevices(reply.optJSONArray("values"));
                        result = 0;
                    }
                } catch (JSONException e) {
                    result = -5;
                }
                CKLOG.Debug(TAG, "SyncDeviceList: " + result);
                callback.onResult(result);
            }

            @Override
            public void onFail(int reponseCode) {
                CKLOG.Debug(TAG, "SyncDeviceList fail: " + reponseCode);
                callback.onResult(reponseCode);
            }
        });
    }

    /**
     * Builds the reply's devices in order, then applies them to mDevices in two steps. retainAll
     * keeps existing devices that the reply still lists, in their old order. The loop then appends
     * the new ones.
     */
    private void updateDevices(JSONArray values) {
        List<Device> devices = new ArrayList<Device>();
        for (int i = 0; values != null && i < values.length(); i++) {
            JSONObject record = values.optJSONObject(i);
            if (record == null) {
                continue;
            }
            DeviceInfo info = CommonUtils.parseDeviceInfo(record);
            // A device already in the list is reused as-is, so its connection and registered
            // observers survive the sync; only new cuuids are written to storage.
            Device device = findDevice(info.getCuuid());
            if (device == null) {
                String address = addressOf(info);
                SharedPreferencesUtil.setCuuid(address, info.getCuuid());
                SharedPreferencesUtil.setDeviceInfo(address, info.toString());
                SharedPreferencesUtil.setDeviceToken(info.getCuuid(), info.getDeviceToken());
                SharedPreferencesUtil.setPackageName(info.getCuuid(), info.getPackageName());
                device = newDevice(address, info);
            }
            devices.add(device);
        }
        // DeviceImpl defines no equals, so this compares objects by identity. That works because
        // known devices were taken from mDevices itself.
        mDevices.retainAll(devices);
        for (Device device : devices) {
            if (!mDevices.contains(device)) {
                mDevices.add(device);
            }
        }
    }

    /** The QR code kept in the device's detail, as text; null when there is none. */
    private static String qrcodeOf(DeviceInfo info) {
        try {
            Object qrcode = new JSONObject(info.getDetail()).opt("qrcode");
            // opt returns the raw value. A string qrcode comes back unchanged; a nested JSON
            // object comes back as its JSON text.
            return qrcode == null ? null : qrcode.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    private static String addressOf(DeviceInfo info) {
        QrcodeInterpreter.QrCodeJsonInfo qr = QrcodeInterpreter.getQrJsonCode(qrcodeOf(info));
        // A QR code with mid "m1" and id "7" gives the address "m1_7". Without an interpretable QR
        // code, the cuuid serves as the address.
        return qr == null ? info.getCuuid() : qr.mid + "_" + qr.id;
    }

    private static DeviceImpl newDevice(String address, DeviceInfo info) {
        String qrcode = qrcodeOf(info);
        // No QR code means BINDER_JSONINFO. A QR code that is not in JSON form means
        // BINDER_INWATCH. createDevice applies the same split.
        BindType type = qrcode != null && !QrcodeInterpreter.isQrJsonCode(qrcode)
                ? BindType.BINDER_INWATCH : BindType.BINDER_JSONINFO;
        DeviceImpl device = new DeviceImpl(address, type, qrcode);
        device.setCuuid(info.getCuuid());
        return device;
    }

    private DeviceImpl findDevice(String cuuid) {
        for (Device device : mDevices) {
            // Devices whose cuuid is still null never match.
            if (device.getCuuid() != null && device.getCuuid().equals(cuuid)) {
                return (DeviceImpl) device;
            }
        }
        return null;
    }

    @Override
    public List<Device> getBindedDevices() {
        // Callers get a copy, so changes to the returned list do not touch mDevices.
        return new ArrayList<Device>(mDevices);
    }

    @Override
    public void removeDevice(Device device) {
        // Only the in-memory list changes. Stored records stay, and the next sync can list the
        // device again.
        mDevices.remove(device);
    }

    @Override
    public Device createDevice(String qrCode) {
        QrcodeInterpreter.QrCodeJsonInfo qr = QrcodeInterpreter.getQrJsonCode(qrCode);
        // An uninterpretable QR code yields no device.
        if (qr == null) {
            return null;
        }
        BindType type = QrcodeInterpreter.isQrJsonCode(qrCode) ? BindType.BINDER_JSONINFO : BindType.BINDER_INWATCH;
        // The address has the same mid_id form that addressOf gives synced devices.
        return new DeviceImpl(qr.mid + "_" + qr.id, type, qrCode);
    }
}
