/*
 * Accessibility-service path for forwarding notifications to the device on platforms below API 18.
 * Each event is checked against the cached "appdata" package list in the application object. A
 * matching event's text is split into title and content and put into JSON, then sent through
 * connectDevice and pushToDevice, as in the listener-based collector. Unlike that path, it has no
 * duplicate or ongoing-notification filtering. ma and packageManager are assigned in
 * onServiceConnected, so events are handled only after the service has connected.
 */
package com.syderia.marathon.service;

import android.accessibilityservice.AccessibilityService;
import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

import com.syderia.marathon.MarathonApplication;
import com.syderia.marathon.core.DataType;
import com.litesuits.android.async.Log;
import com.yunos.cloudkit.api.callback.SendDataCallback;
import com.yunos.cloudkit.devices.api.DeviceConnectListener;
import com.yunos.cloudkit.devices.api.DeviceConnection;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import simplecache.ACache;

public class NotificationService extends AccessibilityService {
    /**
     * Assigned in onServiceConnected, not in onCreate.
     */
    MarathonApplication ma;
    PackageManager packageManager;

    @Override
    @SuppressLint("NewApi")
    public void onAccessibilityEvent(AccessibilityEvent event) {
        System.out.println("packagename:" + event.getPackageName());
        if (Build.VERSION.SDK_INT < 18) {
            getListAndPush(event);
            // This loop only prints the event text; the builder it fills is not read afterwards.
            List<CharSequence> text = event.getText();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < text.size(); i++) {
                sb.append(text.get(i));
                System.out.println(text.get(i));
            }
        }
    }

    @Override
    public void onInterrupt() {
        System.out.println("-----------interrupt");

    }

    @Override
    public void onCreate() {
        super.onCreate();
        System.out.println("辅助服务已创建");
    }

    @Override
    public void onDestroy() {
        System.out.println("辅助服务已销毁");
        super.onDestroy();
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        System.out.println("辅助服务已经连接上");
        ma = (MarathonApplication) getApplication();
        packageManager = getPackageManager();
    }

    //遍历通知，获取所有信息
    @SuppressLint("NewApi")
    private void getListAndPush(AccessibilityEvent event) {
        //判断是否是需要推送的应用
        ACache aCache = ma.aCache;
        JSONArray ja = aCache.getAsJSONArray("appdata");
        // The event's package name is compared with each appdata entry. A package listed twice is
        // pushed twice, and an entry without packageName only skips that entry.
        String packagename = event.getPackageName().toString();
        if (ja != null && ja.length() > 0) {
            for (int i = 0; i < ja.length(); i++) {
                try {
                    JSONObject jo = ja.getJSONObject(i);
                    String packageName = jo.getString("packageName");
                    //返回true，说明是要推送的
                    if (packagename.equals(packageName)) {
                        System.out.println("可以推送");
                        JSONObject jsonObject = new JSONObject();
                        List<CharSequence> text = event.getText();
                        // Each text entry is split on ":", and since put replaces a key, only the
                        // last entry's title and content are sent. "Alice: see you" gives title
                        // "Alice" and content " see you", with the leading space kept. "a:b:c"
                        // gives "a" and "b", and c is dropped. "Alice:" splits to one part,
                        // because split drops trailing empty strings, so the whole string becomes
                        // the title. An empty text list adds neither key.
                        for (int position = 0; position < text.size(); position++) {
                            String s = text.get(position).toString();
                            String[] split = s.split(":");
                            String title = "";
                            String content = "";
                            if (split.length > 1) {
                                title = split[0];
                                content = split[1];
                            } else {
                                title = s;
                            }
                            jsonObject.put("title", title);
                            jsonObject.put("content", content);
                            System.out.println(text.get(position));
                        }
                        jsonObject.put("type", "notification");
                        ApplicationInfo applicationInfo = null;
                        try {
                            // If the package is not found, appName is set to "" and the push still
                            // goes ahead.
                            PackageInfo packageInfo = packageManager.getPackageInfo(packagename, 0);
                            applicationInfo = packageInfo.applicationInfo;
                            String appName = applicationInfo.loadLabel(packageManager).toString();
                            jsonObject.put("appName", appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                            jsonObject.put("appName", "");
                        }
                        jsonObject.put("packageName", packagename);
                        jsonObject.put("icon", "");
                        Log.d("NotifyPush", "" + jsonObject.toString());
                        //连接到设备
                        if (ma.device != null) {
                            connectDevice(jsonObject);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //连接设备
    private void connectDevice(JSONObject jsonObject) {
        // Pushes at once when the connection is connected or connecting. Otherwise it connects
        // first and pushes from onConnected using the captured JSON.
        if (ma.device != null) {
            final DeviceConnection deviceConnection = ma.device.getDefaultDeviceConnection();
            if (!deviceConnection.isConnected() && !deviceConnection.isConnecting()) {
                deviceConnection.connectToDevice(new DeviceConnectListener() {
                    @Override
                    public void onConnecting(DeviceConnection deviceConnection) {
                        Log.d("NotifyPush", "onConnecting");
                    }

                    @Override
                    public void onDisconnected(DeviceConnection deviceConnection) {
                        Log.d("NotifyPush", "device disconnected");
                    }

                    @Override
                    public void onConnected(DeviceConnection deviceConnection, int i) {

                        Log.d("NotifyPush", "DeviceConnection type:" + i);
                        pushToDevice(jsonObject, deviceConnection);
                    }
                });
            } else {
                pushToDevice(jsonObject, deviceConnection);
            }

        }

    }

    //推送到手表
    private void pushToDevice(JSONObject jsonObject, DeviceConnection deviceConnection) {

        // Uses the sendData overload without a target package or numeric argument, and writes no
        // file log. The outcome is only logged.
        deviceConnection.sendData(jsonObject, DataType.pushDataType, new SendDataCallback(DataType.pushDataType) {
            @Override
            public void onSuccess(String requestId) {
                Log.d("NotifyPush", "push to device success:" + requestId);
            }

            @Override
            public void onFail(int errInt) {
                Log.d("NotifyPush", "push to device fail:" + errInt);
            }
        });
    }
}
