/*
 * Fetches life-card data from the cloud one page at a time, stores new cards through
 * LifeCardInter, and sends them, merged with the locally valid cards, to a connected device on
 * category 19. getServerCardDataList builds the query from the shared offset, count and
 * lastUptime. processResponse saves the server's last_uptime and chooses which list to send.
 * sendCardInfoToDevice marks the cards the device acknowledged as synced. After a full page it
 * advances offset and reports 5001 so the caller asks again; otherwise it resets offset to 0. The
 * failure paths of processResponse and of the device send also reset offset to 0.
 */
package com.yunos.cloudkit.lifecard;

import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.sdk.android.util.JSONUtils;
import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.OnResultCallback;
import com.yunos.cloudkit.api.callback.SendDataCallback;
import com.yunos.cloudkit.cloud.impl.CloudDataCenter;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.impl.BleDeviceCommand;
import com.yunos.cloudkit.init.CloudKitProfile;
import com.yunos.cloudkit.lifecard.inter.LifeCardInter;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.tools.StringUtils;
import com.yunos.cloudkit.utils.JsonUtils;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudCardDataCenter {
    protected static final String TAG = CloudCardDataCenter.class
            .getSimpleName();
    /**
     * syncFlag value sent when no stored refresh time exists; S_MODIFY below is sent in every
     * other case.
     */
    public static final String S_EXPIRE = "S_EXPIRE";
    public static final String S_MODIFY = "S_MODIFY";
    private static final String LINKED_TYPE = "1";
    private static CloudCardDataCenter sInstance = null;
    public static final Handler mHandler = new Handler();
    private static int MAX_REFRESH_COUNT = 5;
    /**
     * Page size sent as "count"; a new page whose length equals it is treated as a full page that
     * may have more after it.
     */
    private int count = 20;
    /**
     * Start of the next page to request; it advances by count only after a full acknowledged page
     * and is set back to 0 on completion and on most failures.
     */
    private int offset = 0;
    /**
     * Last server refresh time, where -1 means unknown; it is static, so every instance shares it,
     * and it is mirrored in preferences under "card_refreshtime".
     */
    private static long lastUptime = -1;

    public static synchronized CloudCardDataCenter instance() {
        if (sInstance == null) {
            sInstance = new CloudCardDataCenter();
        }
        return sInstance;
    }

    /**
     * Out-of-range values (below 0 or above 200) are only logged and the previous count stays; 0
     * is accepted, and then no page can count as full, so 5001 is never reported.
     */
    public synchronized void setCount(int count) {
        if (count < 0) {
            CKLOG.Error(TAG, "syncCard count must be positive...");
            return;
        }

        if (count > 200) {
            CKLOG.Error(TAG, "syncCard count must be less than 200...");
            return;
        }

        this.count = count;
    }

    /**
     * Writing -1 both in memory and in preferences makes the next refreshLastRefreshTimeStamp call
     * return S_EXPIRE.
     */
    private synchronized void resetLastUpTime() {
        lastUptime = -1;
        SharedPreferencesUtil.saveValue("card_refreshtime", lastUptime);
    }

    /**
     * Returns S_MODIFY unless both the in-memory value and the stored value are negative; in that
     * case it returns S_EXPIRE and rewrites -1. A non-negative stored value is loaded into
     * lastUptime as a side effect.
     */
    private synchronized String refreshLastRefreshTimeStamp() {
        String syncFlag = S_MODIFY;
        if (lastUptime < 0) {
            lastUptime = SharedPreferencesUtil.getIntValue(
                    "card_refreshtime");// 从sp中取服务器下发的时间
            if (lastUptime < 0) {
                syncFlag = S_EXPIRE;
                resetLastUpTime();
            }
        }

        return syncFlag;
    }

    private synchronized void setOffset(int value) {
        offset = value;
    }

    private void insert(JSONArray arrayCard) {
        LifeCardInter.insert(arrayCard);
    }

    private void processResponse(String data, final OnResultCallback callback,
            final DeviceConnection conn) {
        try {
            CKLOG.Debug(TAG, "getServeralCardDataList response=" + data);
            // The "model" field holds JSON as text, so it is parsed a second time.
            String model = new JSONObject(data).getString("model");
            CKLOG.Debug(TAG, "model = " + model);
            JSONObject jObject = new JSONObject(model);
            Map<String, Object> modelMap = JSONUtils.toMap(jObject);
            // optLong gives 0 when last_uptime is absent, so 0 is then stored and the next request
            // sends S_MODIFY with gmtFlag 0.
            lastUptime = jObject.optLong("last_uptime");

            CKLOG.Debug(TAG, "lastUptime=" + lastUptime);
            // 更新sp中的last_uptime字段
            SharedPreferencesUtil.saveValue(
                    "card_refreshtime", lastUptime);

            Object array = modelMap.get("CardList");
            CKLOG.Debug(TAG, "array=" + String.valueOf(array));

            // The card list is turned back into text and reparsed. If CardList is absent, the text
            // "null" fails to parse, and the JSONException branch reports -5.
            JSONArray arrayCard = new JSONArray(String.valueOf(array));
            CKLOG.Debug(TAG, "jCardList=" + arrayCard);
            // The valid local cards are read before this page is inserted.
            JSONArray validCards = LifeCardInter.queryvalid();
            CKLOG.Debug(TAG, "jValidList=" + validCards);
            // if any new cards
            if (arrayCard == null || arrayCard.length() == 0) {
                // An empty page resends the local valid cards with pageLength 0, which can never
                // produce 5001. With no local cards either, it reports 0 and resets offset.
                CKLOG.Debug(TAG, "no more new cards...");
                // 没取到卡片的话，则使用本地旧的卡片数据发到设备端
                if (validCards != null && validCards.length() != 0) {
                    sendCardInfoToDevice(callback, validCards, 0, conn);
                    return;
                }

                callback.onResult(0);
                setOffset(0);
                return;
            }

            insert(arrayCard);

            // 如果本地有已经安装的卡片，则发个设备的列表是当前列表和本地列表的合集
            if (validCards != null && validCards.length() != 0) {
                CKLOG.Debug(TAG, "begin join JSONArrays...");
                // The merged list goes to the device, but pageLength is still the length of the
                // new page alone. For example, 20 new cards plus 5 local cards with count 20 still
                // counts as a full page.
                validCards = JsonUtils.joinJSONArray(validCards, arrayCard);
                CKLOG.Debug(TAG, "joinJSONArray=" + validCards);
                sendCardInfoToDevice(callback, validCards, arrayCard.length(), conn);
                return;
            }

            sendCardInfoToDevice(callback, arrayCard, arrayCard.length(), conn);
        } catch (JSONException je) {
            je.printStackTrace();
            setOffset(0);
            resetLastUpTime();
            callback.onResult(-5);
        }
        catch (Exception e) {
            e.printStackTrace();
            setOffset(0);
            resetLastUpTime();
            callback.onResult(-10000);
        }
    }

    /**
     *
     * @param serviceIdList
     *            service ids to query; an empty list fails with -10
     * @param callback
     * @param conn
     */
    public void getServerCardDataList(final ArrayList<String> serviceIdList,
            final OnResultCallback callback, final DeviceConnection conn) {
        // Reports -25 when not logged in, -10 for an empty id list and -7 for an empty response;
        // other results come from the failed cloud request, processResponse and the device send.
        synchronized (this) {
            // The cloud target name comes from the profile's card version.
            String target = CloudKitProfile.instance().getCardVersion();
            if (!AccountManager.instance().isLogin()) {
                CKLOG.Error(TAG, "must login to call this method...");
                callback.onResult(-25);
                return;
            }

            if (serviceIdList == null || serviceIdList.size() == 0) {
                CKLOG.Error(TAG, "Params empty...return");
                callback.onResult(-10);
                return;
            }

            // syncFlag is computed before the stored value is merged below, so it reflects the
            // state before this request.
            final String syncFlag = refreshLastRefreshTimeStamp();

            Map<String, Object> bodyData = new HashMap<String, Object>();

            // This re-enters the monitor already held, and keeps the larger of the stored and
            // in-memory refresh times.
            synchronized (this) {
                long last_uptime = SharedPreferencesUtil.getIntValue(
                        "card_refreshtime");
                if (last_uptime > lastUptime) {
                    lastUptime = last_uptime;
                }
            }

            Map<String, Object> queryMap = new HashMap<String, Object>();
            queryMap.put("kp", CloudKitProfile.instance().getKp());
            queryMap.put("domain", "taobao");
            // gmtFlag carries the refresh time, while offset and count select the page window.
            queryMap.put("gmtFlag", lastUptime);
            queryMap.put("offset", offset);
            queryMap.put("syncFlag", syncFlag);
            queryMap.put("count", count);
            queryMap.put("forward", 1);
            queryMap.put("serviceIdList", serviceIdList);
            bodyData.put("query", queryMap);

            StringUtils.travelMap(bodyData);

            CloudDataCenter.instance().requestCloud(target, bodyData,
                    new CallCloudCallback() {
                        @Override
                        public void onSuccess(String data) {
                            // An empty body reports -7 and leaves offset unchanged.
                            if (TextUtils.isEmpty(data)) {
                                callback.onResult(-7);
                                return;
                            }

                            processResponse(data, callback, conn);
                        }

                        @Override
                        public void onFail(int repondCode) {
                            CKLOG.Debug(TAG, "CloudDataCenter get data failed");
                            // A cloud failure resets paging and passes the cloud's own code
                            // through to the caller.
                            setOffset(0);
                            callback.onResult(repondCode);
                        }
                    });
        }
    }

    /**
     * 将数据分批发送到设备端
     */
    private void sendCardInfoToDevice(final OnResultCallback callback,
            final JSONArray cardList, final int pageLength, final DeviceConnection conn) {
        sendCloudCardInfo(cardList, conn, new SendDataCallback(
                19) {

            @Override
            public void onSuccess(String data) {
                try {
                    // The device reply is unwrapped and then read from its "content" object;
                    // success means result equals "ok", ignoring case.
                    JSONObject jsonObject = new JSONObject(BleDeviceCommand.unwrap(data));
                    jsonObject = jsonObject.optJSONObject("content");
                    // 判断是否成功，如果成功将cardId存储起啦
                    if (jsonObject.optString("result")
                            .equalsIgnoreCase("ok")) {
                        CKLOG.Debug(TAG, "sending card info success...");
                        JSONArray cardIds = jsonObject
                                .optJSONArray("cardIds");
                        // A success without card ids reports 0 and marks nothing as synced.
                        if (cardIds == null || cardIds.length() <= 0) {
                            callback.onResult(0);
                            setOffset(0);
                            return;
                        }

                        // 保存设备已经收到的卡片列表
                        for (int i = 0; i < cardIds.length(); i++) {
                            // Each id the device acknowledged is marked as synced locally.
                            LifeCardInter.updatesync(cardIds
                                    .optString(i));
                        }

                        // When a new page came from the server and was full (its length equals
                        // count), the offset advances and 5001 tells the caller to request again;
                        // e.g. count 20 at offset 40 makes the next call ask from 60.
                        if (pageLength > 0 && pageLength == count) {

                            setOffset(offset + count);
                            callback.onResult(5001);
                            return;
                        } else {
                            setOffset(0);
                            callback.onResult(0);
                        }
                    } else {
                        // A reply from the device other than "ok" ends paging with -13.
                        CKLOG.Debug(TAG, "sending card info failed..."
                                + data);
                        setOffset(0);
                        callback.onResult(-13);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    CKLOG.Debug(TAG, "sending card info failed..." + e);
                    setOffset(0);
                    callback.onResult(-5);
                }
            }

            @Override
            public void onFail(int failCode) {
                CKLOG.Debug(TAG,
                        "sending card info through BT to Device failed...failCode:"
                                + failCode);
                setOffset(0);
                callback.onResult(failCode);
            }
        });
    }

    // sends the card list to the device
    private void sendCloudCardInfo(final JSONArray cardIds,
            DeviceConnection conn, final SendDataCallback callback) {
        try {
            // 打包Json数据
            if (BleDeviceCommand.isCategoryValid(callback, 19)) {
                // The payload has the form {"cmd":"set","CardList":[...]} and is sent on the
                // callback's category, which is 19 for sendCardInfoToDevice.
                conn.sendData(
                        new JSONObject().put("cmd", "set").put("CardList",
                                cardIds), callback.getCatigory(), callback);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A failure while building the payload is reported as -5 through failAndRemove.
            callback.failAndRemove(-5);
        }
    }
}
