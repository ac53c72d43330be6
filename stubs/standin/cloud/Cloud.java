// The state and answers of the cloud replacement (see CloudServer): accounts and their kp, the
// phones and devices bound to them, device records and properties, uploads and notices. It starts
// from standin/cloud/cloud-data.json and keeps what it is told in memory. A watch bound to an
// account is told so, and stores its info as its property.
package standin.cloud;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.signin.SignIn;
import standin.watch.Watch;

public class Cloud {
    private static final String EXPIRED = "account.get_account_by_sessionid: invalid session";

    private final Map<String, String> mKpByUser = new HashMap<String, String>();
    private final Map<String, Set<String>> mPhonesByKp = new HashMap<String, Set<String>>();
    private final Map<String, String> mKpByCuuid = new HashMap<String, String>();
    private final Map<String, JSONObject> mDevices = new HashMap<String, JSONObject>();
    private final Map<String, Map<String, String>> mProperties = new HashMap<String, Map<String, String>>();
    private final List<JSONObject> mUploads = new CopyOnWriteArrayList<JSONObject>();
    private final Map<String, NoticeSink> mSinks = new HashMap<String, NoticeSink>();
    private int mNoticeId = 0;
    private final Services mServices = new Services(this);

    /** Where a phone's push client takes the notices the cloud pushes to its app. */
    public interface NoticeSink {
        void notice(String cuuid, String content, int noticeId, int occurTime);
    }

    /** The push client of the phone app with this device token is online. */
    public synchronized void connectPhone(String appDeviceToken, NoticeSink sink) {
        mSinks.put(appDeviceToken, sink);
    }

    /** Binds the device to kp (null: to nobody), as the cloud does when that account binds it. */
    public synchronized void bindDevice(String cuuid, String kp) {
        if (kp == null) {
            mKpByCuuid.remove(cuuid);
        } else {
            mKpByCuuid.put(cuuid, kp);
            Watch watch = Watch.byCuuid(cuuid);
            if (watch != null) {
                watch.boundInCloud(this);
            }
        }
    }

    /** Stores a property of the device (idc.property.propertySave). */
    public synchronized void saveProperty(String cuuid, String key, String value) {
        properties(cuuid).put(key, value);
    }

    Cloud() {
        try {
            JSONArray watches = new JSONObject(Watch.dataFile()).getJSONArray("watches");
            for (int i = 0; i < watches.length(); i++) {
                JSONObject w = watches.getJSONObject(i);
                JSONObject qr = w.getJSONObject("qr");
                mDevices.put(w.getString("cuuid"), w.getJSONObject("deviceInfo"));
                properties(w.getString("cuuid")).put(qr.get("mid") + "_" + qr.get("id"),
                        w.getJSONObject("deviceInfo").toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The uploads received through CMNS. */
    public List<JSONObject> uploads() {
        return mUploads;
    }

    /** The phone app tokens bound to kp. */
    public synchronized Set<String> phones(String kp) {
        Set<String> phones = mPhonesByKp.get(kp);
        return phones != null ? new HashSet<String>(phones) : new HashSet<String>();
    }

    private Map<String, String> properties(String cuuid) {
        if (!mProperties.containsKey(cuuid)) {
            mProperties.put(cuuid, new HashMap<String, String>());
        }
        return mProperties.get(cuuid);
    }

    private static String answer(int code, String msg, JSONArray values) throws JSONException {
        JSONObject obj = new JSONObject().put("code", code).put("msg", msg);
        return (values != null ? obj.put("values", values) : obj).toString();
    }

    synchronized String rpc(JSONObject request) throws JSONException {
        String target = request.getString("target").replaceFirst("^sandbox\\.", "");
        JSONObject params = request.getJSONObject("params");
        if ("yunos.idc.handler".equals(target)) {
            JSONObject context = params.getJSONObject("context");
            return idc(context.getString("function"), context.getJSONObject("params"));
        }
        if ("yunos.idc.device.get".equals(target)) {
            JSONObject device = mDevices.get(params.optString("cuuid"));
            return answer(0, "success", device != null ? new JSONArray().put(device) : new JSONArray());
        }
        if ("yunos.idc.userbind.devices".equals(target)) {
            String kp = params.optString("kp");
            if (!mKpByUser.containsValue(kp)) {
                return answer(1, "unknown kp", null);
            }
            JSONArray values = new JSONArray();
            List<String> cuuids = new ArrayList<String>();
            for (Map.Entry<String, String> e : mKpByCuuid.entrySet()) {
                if (e.getValue().equals(kp)) {
                    cuuids.add(e.getKey());
                }
            }
            int offset = params.optInt("offset");
            for (int i = offset; i < cuuids.size() && i < offset + params.optInt("limit"); i++) {
                values.put(mDevices.get(cuuids.get(i)));
            }
            return answer(0, "success", values);
        }
        if ("yunos.idc.lifecard.sync".equals(target)) {
            return cards(params.getJSONObject("query"));
        }
        if ("yunos.idc.upload.get".equals(target)) {
            return answer(0, "success", mServices.uploads(params));
        }
        String user = SignIn.userIdForSid(params.optString("sessionId"));
        if (user == null) {
            return answer(101, EXPIRED, null);
        }
        if ("yunos.idc.user.bind".equals(target)) {
            return userBind(user, params);
        }
        if ("yunos.idc.device.bind".equals(target)) {
            return deviceBind(user, params);
        }
        return answer(404, "unknown target " + target, null);
    }

    private String userBind(String user, JSONObject params) throws JSONException {
        String action = params.optString("action");
        if ("login".equals(action)) {
            if (!mKpByUser.containsKey(user)) {
                mKpByUser.put(user, "kp-" + UUID.randomUUID());
            }
            String kp = mKpByUser.get(user);
            if (!mPhonesByKp.containsKey(kp)) {
                mPhonesByKp.put(kp, new HashSet<String>());
            }
            mPhonesByKp.get(kp).add(params.optString("deviceToken"));
            return answer(0, "success", new JSONArray().put(new JSONObject().put("kp", kp)));
        }
        if ("logout".equals(action)) {
            Set<String> phones = mPhonesByKp.get(mKpByUser.get(user));
            if (phones != null) {
                phones.remove(params.optString("deviceToken"));
            }
            return answer(0, "success", null);
        }
        return answer(1, "unknown action " + action, null);
    }

    private String deviceBind(String user, JSONObject params) throws JSONException {
        String kp = mKpByUser.get(user);
        JSONObject info = new JSONObject(params.optString("deviceInfo", "{}"));
        String cuuid = info.optString("cuuid");
        String owner = mKpByCuuid.get(cuuid);
        if (kp == null || cuuid.isEmpty() || (owner != null && !owner.equals(kp))) {
            return answer(1, "device bound to another account", null);
        }
        if ("login".equals(params.optString("action"))) {
            bindDevice(cuuid, kp);
            JSONObject known = mDevices.containsKey(cuuid) ? mDevices.get(cuuid) : new JSONObject();
            for (java.util.Iterator<String> it = info.keys(); it.hasNext(); ) {
                String key = it.next();
                known.put(key, info.get(key));
            }
            mDevices.put(cuuid, known);
        } else {
            mKpByCuuid.remove(cuuid);
        }
        return answer(0, "success", null);
    }

    private String idc(String function, JSONObject params) throws JSONException {
        if ("yunos.idc.django.token.get".equals(function)) {
            return djangoToken(params);
        }
        if (SignIn.userIdForSid(params.optString("sessionId")) == null) {
            return answer(101, EXPIRED, null);
        }
        String cuuid = params.optString("cuuid");
        JSONArray values = new JSONArray();
        if ("idc.property.propertySearch".equals(function)) {
            String value = properties(cuuid).get(params.optString("key"));
            if (value != null) {
                values.put(new JSONObject().put("key", params.optString("key")).put("value", value));
            }
        } else if ("idc.property.propertySave".equals(function)) {
            JSONArray props = params.optJSONArray("properties");
            for (int i = 0; props != null && i < props.length(); i++) {
                saveProperty(cuuid, props.getJSONObject(i).getString("key"), props.getJSONObject(i).getString("value"));
            }
        } else if ("idc.property.propertyDeviceSearch".equals(function)) {
            for (Map.Entry<String, Map<String, String>> e : mProperties.entrySet()) {
                String value = e.getValue().get(params.optString("key"));
                if (value != null) {
                    values.put(new JSONObject().put("cuuid", e.getKey()).put("key", params.optString("key")).put("value", value));
                }
            }
        } else if ("yunos.idc.bindinfo.get".equals(function)) {
            if (mKpByCuuid.containsKey(cuuid)) {
                values.put(new JSONObject().put("cuuid", cuuid).put("kp", mKpByCuuid.get(cuuid)));
            }
        } else if ("yunos.idc.device.isOnline".equals(function)) {
            if (mDevices.containsKey(cuuid)) {
                values.put(new JSONObject().put("isOnline", Watch.byCuuid(cuuid) != null));
            }
        } else if ("idc.notice.push".equals(function)) {
            // a notice about a device goes to the phones of the account that bound it
            String kp = mKpByCuuid.get(cuuid);
            if (kp == null) {
                return answer(1, "device not bound", null);
            }
            int noticeId = ++mNoticeId;
            mServices.noticePushed(noticeId, params);
            for (String phone : phones(kp)) {
                if (mSinks.containsKey(phone)) {
                    mSinks.get(phone).notice(cuuid, String.valueOf(params.opt("content")), noticeId,
                            (int) (System.currentTimeMillis() / 1000));
                }
            }
        } else if ("idc.notice.push2Device".equals(function)) {
            Watch watch = Watch.byCuuid(params.optString("receiverCuuid"));
            if (watch == null || !watch.getPackageName().equals(params.optString("receiverAppPackage"))) {
                return answer(1, "no such device", null);
            }
            watch.receiveNotice(params);
        } else {
            try {
                values = mServices.idc(function, params);
            } catch (Services.Refused e) {
                return answer(1, e.getMessage(), null);
            }
            if (values == null) {
                return answer(404, "unknown function " + function, null);
            }
        }
        return answer(0, "success", values);
    }

    /** The file service token and secret of the account signed in with the session id in "token". */
    private String djangoToken(JSONObject params) throws JSONException {
        String user = "sessionId".equals(params.optString("tokenType")) ? SignIn.userIdForSid(params.optString("token")) : null;
        if (user == null) {
            return answer(101, EXPIRED, null);
        }
        String[] issued = DjangoTokens.issue(user);
        return answer(0, "success", new JSONArray().put(new JSONObject().put("djangoToken", issued[0]).put("secret", issued[1])));
    }

    /** Pushes content about cuuid to the phones of the account that bound it; false when none did. */
    synchronized boolean pushToPhones(String cuuid, String content) {
        String kp = mKpByCuuid.get(cuuid);
        if (kp == null) {
            return false;
        }
        int noticeId = ++mNoticeId;
        for (String phone : phones(kp)) {
            if (mSinks.containsKey(phone)) {
                mSinks.get(phone).notice(cuuid, content, noticeId, (int) (System.currentTimeMillis() / 1000));
            }
        }
        return true;
    }

    /** The last SMS the cloud sent to phone (a check code), or null. */
    public synchronized String sms(String phone) {
        return mServices.sms(phone);
    }

    synchronized String cmns(JSONObject request) throws JSONException {
        String tag = request.getString("tag");
        JSONObject data = new JSONObject(request.getString("data"));
        if ("uploadData".equals(tag)) {
            if (!mKpByUser.containsValue(data.optString("kp"))) {
                return answer(1, "unknown kp", null);
            }
            mUploads.add(data);
            return answer(0, "success", null);
        }
        if ("idc.service.notice.stateChange".equals(tag)) {
            return answer(0, "success", null);
        }
        return answer(1, "unknown tag " + tag, null);
    }

    /**
     * The life cards of the query's services for an account's kp, oldest change first, one page
     * (offset, count) of them: all that have not expired (S_EXPIRE) or those changed after gmtFlag
     * (S_MODIFY). The reply {"model":"{last_uptime,CardList}"} gives the newest change once the last
     * page is out, and gmtFlag again while pages are left, so that the paging keeps its window.
     */
    private String cards(JSONObject query) throws JSONException {
        if (!mKpByUser.containsValue(query.optString("kp"))) {
            return answer(1, "unknown kp", null);
        }
        JSONArray all = new JSONObject(Watch.dataFile()).getJSONArray("cards");
        Set<String> services = new HashSet<String>();
        JSONArray ids = query.optJSONArray("serviceIdList");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            services.add(ids.getString(i));
        }
        long gmtFlag = query.optLong("gmtFlag", -1);
        boolean modify = "S_MODIFY".equals(query.optString("syncFlag"));
        List<JSONObject> selected = new ArrayList<JSONObject>();
        long newest = gmtFlag;
        for (int i = 0; i < all.length(); i++) {
            JSONObject card = all.getJSONObject(i);
            long modified = card.getLong("gmtModified");
            boolean live = card.optLong("expireTime", Long.MAX_VALUE) > System.currentTimeMillis();
            if (services.contains(card.getString("serviceId")) && (modify ? modified > gmtFlag : live)) {
                selected.add(card);
                newest = Math.max(newest, modified);
            }
        }
        java.util.Collections.sort(selected, new java.util.Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                int byTime = Long.compare(a.optLong("gmtModified"), b.optLong("gmtModified"));
                return byTime != 0 ? byTime : a.optString("cardId").compareTo(b.optString("cardId"));
            }
        });
        int offset = Math.max(0, query.optInt("offset"));
        int end = Math.min(selected.size(), offset + Math.max(0, query.optInt("count")));
        JSONArray page = new JSONArray();
        for (int i = offset; i < end; i++) {
            page.put(selected.get(i));
        }
        JSONObject model = new JSONObject().put("last_uptime", end < selected.size() ? gmtFlag : newest)
                .put("CardList", page);
        return new JSONObject().put("model", model.toString()).toString();
    }
}
