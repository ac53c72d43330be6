/*
 * Receives posted status-bar notifications and forwards selected ones as JSON to the connected
 * device. Each post goes onNotificationPosted, then getListAndPush, which drops repeats and
 * ongoing notifications and merges the text with the ticker. It then checks the package against
 * the "appdata" list cached in the application object. A match is passed to connectDevice, which
 * connects first if needed, and then to pushToDevice. The last message text and post second are
 * kept in two fields, so only the single most recent notification counts for duplicate detection.
 * Needs API 18, as the annotation requires.
 */
package com.syderia.marathon.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.syderia.marathon.MarathonApplication;
import com.syderia.marathon.core.DataType;
import com.syderia.marathon.utils.DataUtils;
import com.syderia.marathon.utils.L;
import com.litesuits.android.async.Log;
import com.yunos.cloudkit.api.callback.SendDataCallback;
import com.yunos.cloudkit.devices.api.DeviceConnectListener;
import com.yunos.cloudkit.devices.api.DeviceConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import simplecache.ACache;

/**
 * 获取通知信息的服务，该类继承NotificationListenerService，必须运行在4.3及其以上的系统
 */
@TargetApi(18)
public class NotificationCollectorService extends NotificationListenerService {
    /**
     * Set in onCreate; getListAndPush reads its aCache and device, so it must be assigned before
     * any notification arrives.
     */
    MarathonApplication ma;
    PackageManager packageManager;
    /**
     * Duplicate-detection state: holds the text of the last accepted notification, with null text
     * stored as "".
     */
    private String lastMsgContent = null;
    /**
     * Post time in whole seconds of the last accepted notification. Zero means nothing has been
     * seen yet, so the first notification is never a repeat.
     */
    private long lastNoticTime = 0;

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Log.d("NotifyPush", "读取通知：" + sbn.toString());
        getListAndPush(sbn);
    }

    /**
     * A notification is a repeat when it was posted in the same whole second as the last accepted
     * one and has equal text. For example, posts at 5200 ms and 5900 ms with text "Hi" both give
     * second 5, so the second one is a repeat. A post at 6100 ms is not, and it replaces the
     * stored state. A repeat leaves the state unchanged.
     */
    private boolean isRepeat(StatusBarNotification sbn, String msgContent) {
        boolean isRepeat = false;
        if (lastNoticTime != 0 && lastMsgContent != null && (lastNoticTime == sbn.getPostTime() / 1000)
                && lastMsgContent.equals(msgContent == null ? "" : msgContent)) {
            isRepeat = true;
        } else {
            // Null text is stored as an empty string, as the check above compares it, so the
            // equals call on a later pass has a non-null receiver.
            lastMsgContent = msgContent == null ? "" : msgContent;
            lastNoticTime = sbn.getPostTime() / 1000;
        }
        return isRepeat;
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn, RankingMap rankingMap) {
        super.onNotificationRemoved(sbn, rankingMap);
        System.out.println("onNotificationRemoved(StatusBarNotification sbn, RankingMap rankingMap)");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn, RankingMap rankingMap) {
        super.onNotificationPosted(sbn, rankingMap);
        System.out.println("onNotificationPosted(StatusBarNotification sbn, RankingMap rankingMap)");
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        System.out.println("删除通知：" + sbn.toString());
    }

    @Override
    @SuppressLint("NewApi")
    public void onListenerConnected() {
        super.onListenerConnected();
        System.out.println("读取通知服务已经连上");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ma = (MarathonApplication) getApplication();
        packageManager = getPackageManager();
        System.out.println("NotificationCollectorService is create");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.out.println("NotificationCollectorService is destroy");
    }

    //读取通知并推送到设备
    private void getListAndPush(StatusBarNotification sbn) {
        String packagename = sbn.getPackageName();
        Notification notification = sbn.getNotification();
        if (notification == null) return;
        CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
        // A missing title becomes "" so that title.toString() below cannot fail and the JSON title
        // is "" rather than absent.
        if (title == null) {
            title = "";
        }
        CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
        boolean hasContent = text != null;
        String msgContent = hasContent ? text.toString() : null;

        if (isRepeat(sbn, msgContent)) {
            return;
        }
        if (sbn.isOngoing()) {
            return;
        }

        Log.d("NotifyPush", "sbn.getPackageName()=" + sbn.getPackageName());
        Log.d("NotifyPush", "sbn.isOngoing()=" + sbn.isOngoing());
        Log.d("NotifyPush", "sbn.getTag()=" + sbn.getTag());
        Log.d("NotifyPush", "sbn.getPostTime()=" + DataUtils.longToString(sbn.getPostTime() / 1000, null) + "\n");
        Log.d("NotifyPush", "----------------------------------------");

        // 合并通知内容与滚动文字
        String content = "";
        // With text "Hi" and ticker "Bob: Hi", the ticker contains the text, so content is "Bob:
        // Hi". With text "Hello there" and ticker "Hello", content is the text. If they are equal,
        // both checks match and give the same string. If neither contains the other, the result is
        // text, newline, ticker.
        if (hasContent && notification.tickerText != null) {
            if (msgContent.contains(notification.tickerText)) {
                content = msgContent;
            }
            if (notification.tickerText.toString().contains(msgContent)) {
                content = notification.tickerText.toString();
            }
            if (content.equals("")) {
                content = msgContent + "\n" + notification.tickerText;
            }
        }
        if (hasContent && notification.tickerText == null) {
            content = msgContent;
        }
        // With neither text nor ticker, content stays "".
        if (!hasContent && notification.tickerText != null) {
            content = notification.tickerText.toString();
        }

        Log.d("NotifyPush", "msgContent=" + content);
        String msgTitle = title.toString();

        //判断是否是需要推送的应用
        ACache aCache = ma.aCache;
        // "appdata" is a cached JSON array of objects, each with a packageName. If it is null or
        // empty, nothing is pushed.
        JSONArray ja = aCache.getAsJSONArray("appdata");
        if (ja != null && ja.length() > 0) {
            for (int i = 0; i < ja.length(); i++) {
                try {
                    JSONObject jo = ja.getJSONObject(i);
                    String packageName = jo.getString("packageName");
                    // The loop does not stop at a match, so a package listed twice in appdata is
                    // pushed twice. An entry without packageName raises JSONException, which only
                    // skips that entry.
                    if (packagename.equals(packageName)) {
                        //返回true，说明是要推送的
                        System.out.println("可以推送");
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("type", "notification");
                        jsonObject.put("title", msgTitle);
                        jsonObject.put("content", content);
                        ApplicationInfo applicationInfo = null;
                        // The app label comes from the package manager. If the package cannot be
                        // found, appName is sent as "".
                        try {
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
                        //连接到设备
                        if (ma.device != null) {
                            System.out.println("connectDevice(jsonObject)");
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
        // Pushes at once when the default connection is connected or still connecting. Only when
        // it is neither does it start a connection and push from onConnected. The JSON object is
        // captured by the listener, so it is sent later, on the connection callback.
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
                        // The callback's own connection argument is used, not the outer one.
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
        // Each send is logged to file before sendData is called, whether or not it succeeds. The
        // result is only logged in the callback; a failure is not retried.
        L.eLogOnFile("notify", "已经发送:" + jsonObject.toString());
        deviceConnection.sendData(jsonObject, DataType.pushDataType, "com.android.launcher", 10000, new SendDataCallback(DataType.pushDataType) {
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
