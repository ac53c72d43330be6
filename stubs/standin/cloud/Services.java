// Part of the cloud replacement (see Cloud, CloudServer): the IDC services of the SDK's CloudManager,
// DeviceSimCardManager, StrategyManager and GroupManager, kept in memory. The user's saved phone,
// the uploads read back, notices sent about a device, its SIM (the watch stand-in answers for it and
// the answer goes back as a push to the phones), SMS check codes, strategies (情景) with their
// condition judge, and the group around a watch with its join requests.
package standin.cloud;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import standin.signin.SignIn;
import standin.watch.Watch;

class Services {
    /** A call the cloud refuses: answered with a code other than 0. */
    static class Refused extends Exception {
        Refused(String msg) {
            super(msg);
        }
    }

    private final Cloud mCloud;
    private final Map<String, JSONObject> mUsers = new HashMap<String, JSONObject>();
    private final List<JSONObject> mNotices = new ArrayList<JSONObject>();
    private final Map<String, String> mCheckCodes = new HashMap<String, String>();
    private final Map<String, String> mSms = new HashMap<String, String>();
    private final TreeMap<Integer, JSONObject> mStrategies = new TreeMap<Integer, JSONObject>();
    private final Map<String, JSONObject> mGroups = new HashMap<String, JSONObject>();
    private final Map<Long, JSONObject> mRequests = new HashMap<Long, JSONObject>();
    private final Random mRandom = new Random();
    private int mNextId = 0;

    Services(Cloud cloud) {
        mCloud = cloud;
    }

    /** The last SMS the cloud sent to phone (a check code), or null. */
    String sms(String phone) {
        return mSms.get(phone);
    }

    void noticePushed(int noticeId, JSONObject params) throws JSONException {
        JSONObject notice = new JSONObject(params.toString()).put("noticeId", noticeId)
                .put("occurTime", System.currentTimeMillis());
        notice.remove("sessionId");
        mNotices.add(0, notice);
    }

    /** Target yunos.idc.upload.get: the uploads of kp for cuuid and type, in [startTime, endTime]. */
    JSONArray uploads(JSONObject params) throws JSONException {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject up : mCloud.uploads()) {
            long at = up.optLong("occurtime");
            if (up.optString("kp").equals(params.optString("kp")) && up.optString("cuuid").equals(params.optString("cuuid"))
                    && up.optString("type").equals(params.optString("type"))
                    && at >= params.optLong("startTime") && at <= params.optLong("endTime")) {
                found.add(up);
            }
        }
        JSONArray values = new JSONArray();
        int offset = params.optInt("offset");
        for (int i = offset; i < found.size() && i < offset + params.optInt("limit"); i++) {
            // orderType 1: newest first
            JSONObject up = found.get(params.optInt("orderType") == 1 ? found.size() - 1 - i : i);
            values.put(new JSONObject().put("cuuid", up.opt("cuuid")).put("type", up.opt("type"))
                    .put("value", up.opt("value")).put("occurtime", up.opt("occurtime")));
        }
        return values;
    }

    /** The values of an IDC function, or null when this is not one of these services. */
    JSONArray idc(String function, JSONObject p) throws JSONException, Refused {
        String user = SignIn.userIdForSid(p.optString("sessionId"));
        String cuuid = p.optString("cuuid");
        JSONArray values = new JSONArray();
        if ("idc.user.save".equals(function)) {
            mUsers.put(user, new JSONObject().put("phone", need(p, "phone")).put("mobileOs", p.optString("mobileOs")));
        } else if ("idc.notice.messageList".equals(function)) {
            for (JSONObject n : mNotices) {
                if (n.optString("cuuid").equals(cuuid) && n.optInt("dataType") == p.optInt("dataType")
                        && values.length() < p.optInt("limit")) {
                    values.put(n);
                }
            }
        } else if ("idc.data.washByCuuid".equals(function)) {
            int uploads = 0;
            for (JSONObject up : mCloud.uploads()) {
                if (up.optString("cuuid").equals(cuuid) && mCloud.uploads().remove(up)) {
                    uploads++;
                }
            }
            int notices = mNotices.size();
            for (Iterator<JSONObject> it = mNotices.iterator(); it.hasNext(); ) {
                if (it.next().optString("cuuid").equals(cuuid)) {
                    it.remove();
                }
            }
            values.put(new JSONObject().put("cuuid", cuuid).put("uploads", uploads)
                    .put("notices", notices - mNotices.size()));
        } else if ("yunos.idc.django.resource.synchronize".equals(function)) {
            watch(cuuid).receiveNotice(new JSONObject().put("noticeName", "synchronizeResource")
                    .put("content", new JSONObject().put("cmd", "django.resource.synchronize")
                            .put("data", new JSONObject().put("djangoId", need(p, "djangoId")))));
        } else if ("yunos.idc.position.device.get".equals(function)) {
            push(cuuid, "result.position.get", watch(cuuid).position());
        } else if ("idc.sms.getDevicePhone".equals(function)) {
            push(cuuid, "idc.sms.pushPhone", new JSONObject().put("phone", watch(cuuid).simPhone()));
        } else if ("idc.sms.querysendcontent".equals(function)) {
            Watch watch = watch(cuuid);
            if (!watch.simPhone().equals(p.optString("phonenum"))) {
                throw new Refused("no SIM with number " + p.optString("phonenum") + " in " + cuuid);
            }
            push(cuuid, "result.device.mobilePackage", new JSONObject().put("type", p.optString("type"))
                    .put("content", watch.operatorAnswer(p.optString("type"))));
        } else if ("idc.sms.getCheckCode".equals(function)) {
            String code = String.valueOf(100000 + mRandom.nextInt(900000));
            mCheckCodes.put(need(p, "phone"), code);
            mSms.put(p.optString("phone"), code);
            values.put(new JSONObject().put("phone", p.optString("phone")).put("sent", true));
        } else if ("idc.sms.validateCheckCode".equals(function)) {
            String code = mCheckCodes.get(p.optString("phone"));
            if (code == null || !code.equals(p.optString("checkCode"))) {
                throw new Refused("wrong check code");
            }
            mCheckCodes.remove(p.optString("phone"));
            values.put(new JSONObject().put("phone", p.optString("phone")).put("valid", true));
        } else if (function.startsWith("yunos.idc.strategy.")) {
            strategy(function.substring("yunos.idc.strategy.".length()), p, cuuid, values);
        } else if (function.startsWith("idc.group.") || function.startsWith("idc.request.")) {
            group(function, p, user, cuuid, values);
        } else {
            return null;
        }
        return values;
    }

    private static String need(JSONObject p, String key) throws Refused {
        if (p.optString(key).isEmpty()) {
            throw new Refused("missing " + key);
        }
        return p.optString(key);
    }

    private static Watch watch(String cuuid) throws Refused {
        Watch watch = Watch.byCuuid(cuuid);
        if (watch == null) {
            throw new Refused("no device " + cuuid);
        }
        return watch;
    }

    private void push(String cuuid, String cmd, Object data) throws JSONException, Refused {
        if (!mCloud.pushToPhones(cuuid, new JSONObject().put("cmd", cmd).put("data", data).toString())) {
            throw new Refused("device not bound");
        }
    }

    private void strategy(String op, JSONObject p, String cuuid, JSONArray values) throws JSONException, Refused {
        if ("add".equals(op)) {
            need(p, "strategyName");
            int id = ++mNextId;
            mStrategies.put(id, stored(p).put("id", id).put("cuuid", need(p, "cuuid")));
            values.put(new JSONObject().put("id", id));
        } else if ("edit".equals(op)) {
            JSONObject s = strategyOf(p.optInt("id"), cuuid);
            JSONObject changes = stored(p);
            for (Iterator<String> it = changes.keys(); it.hasNext(); ) {
                String key = it.next();
                s.put(key, changes.get(key));
            }
        } else if ("delete".equals(op)) {
            if (p.has("id")) {
                mStrategies.remove(strategyOf(p.optInt("id"), cuuid).getInt("id"));
            } else {
                for (Iterator<JSONObject> it = mStrategies.values().iterator(); it.hasNext(); ) {
                    if (it.next().optString("cuuid").equals(cuuid)) {
                        it.remove();
                    }
                }
            }
        } else if ("search".equals(op)) {
            List<JSONObject> found = new ArrayList<JSONObject>();
            for (JSONObject s : mStrategies.values()) {
                if (s.optString("cuuid").equals(cuuid) && matches(s, p, "typeCode") && matches(s, p, "strategyKey")) {
                    found.add(s);
                }
            }
            int offset = p.optInt("offset");
            for (int i = offset; i < found.size() && i < offset + p.optInt("limit"); i++) {
                values.put(found.get(p.optInt("orderType") == 1 ? found.size() - 1 - i : i));
            }
        } else if ("condition.judger".equals(op)) {
            JSONObject s = strategyOf(p.optInt("strategyId"), cuuid);
            JSONObject given = new JSONObject(p.optString("params", "{}"));
            boolean holds = s.optInt("strategyState") != 0;
            JSONArray cells = s.getJSONObject("strategyConditions").getJSONArray("cells");
            for (int i = 0; holds && i < cells.length(); i++) {
                holds = compare(cells.getJSONObject(i), given);
            }
            values.put(new JSONObject().put("strategyId", s.getInt("id")).put("isExecutable", holds));
        } else {
            throw new Refused("unknown function " + op);
        }
    }

    /** The strategy fields of a request, without the session and transport keys. */
    private static JSONObject stored(JSONObject p) throws JSONException {
        JSONObject s = new JSONObject(p.toString());
        s.remove("sessionId");
        s.remove("deviceToken");
        s.remove("appPackage");
        s.remove("id");
        return s;
    }

    private static boolean matches(JSONObject s, JSONObject p, String key) {
        return p.optString(key).isEmpty() || p.optString(key).equals(s.optString(key));
    }

    private JSONObject strategyOf(int id, String cuuid) throws Refused {
        JSONObject s = mStrategies.get(id);
        if (s == null || !s.optString("cuuid").equals(cuuid)) {
            throw new Refused("no strategy " + id + " for " + cuuid);
        }
        return s;
    }

    /** compareType 0: equal, 1: greater than, 2: less than the cell's params; numbers as numbers. */
    private static boolean compare(JSONObject cell, JSONObject given) {
        String value = given.optString(cell.optString("conditionKey"), null);
        if (value == null) {
            return false;
        }
        String limit = cell.optString("params");
        int order;
        try {
            order = Double.compare(Double.parseDouble(value), Double.parseDouble(limit));
        } catch (NumberFormatException e) {
            order = value.compareTo(limit);
        }
        switch (cell.optInt("compareType")) {
            case 1:
                return order > 0;
            case 2:
                return order < 0;
            default:
                return order == 0;
        }
    }

    private void group(String function, JSONObject p, String user, String cuuid, JSONArray values)
            throws JSONException, Refused {
        JSONObject attr = p.optJSONObject("attr");
        if ("idc.group.add".equals(function)) {
            JSONObject group = new JSONObject().put("cuuid", cuuid).put("groupId", ++mNextId)
                    .put("name", need(p, "name")).put("groupType", p.optString("groupType"))
                    .put("description", p.optString("description")).put("members", new JSONArray());
            mGroups.put(cuuid, group);
            member(group, user, attr != null ? attr.optString("phoneNumber") : "", attr).put("isManager", true);
            values.put(new JSONObject().put("groupId", group.getInt("groupId")).put("cuuid", cuuid));
            return;
        }
        if ("idc.group.groupList".equals(function)) {
            for (JSONObject g : mGroups.values()) {
                if (indexOf(g, "account", user) >= 0) {
                    values.put(new JSONObject().put("cuuid", g.get("cuuid")).put("groupId", g.get("groupId"))
                            .put("name", g.get("name")).put("groupType", g.get("groupType"))
                            .put("description", g.get("description")));
                }
            }
            return;
        }
        JSONObject group = mGroups.get(cuuid);
        if (group == null) {
            throw new Refused("no group for " + cuuid);
        }
        JSONArray members = group.getJSONArray("members");
        if ("idc.group.adminAdduser".equals(function)) {
            if (indexOf(group, "phoneNumber", need(p, "phone")) >= 0) {
                throw new Refused("already a member");
            }
            values.put(new JSONObject().put("userId", member(group, null, p.optString("phone"), attr).get("userId")));
        } else if ("idc.group.userDelete".equals(function)) {
            members.remove(memberIndex(group, "userId", p.optString("userId")));
        } else if ("idc.group.userExit".equals(function)) {
            members.remove(memberIndex(group, "account", user));
        } else if ("idc.group.userEdit".equals(function)) {
            JSONObject old = members.getJSONObject(memberIndex(group, "userId", p.optString("userId"))).getJSONObject("attr");
            for (Iterator<String> it = attr != null ? attr.keys() : new ArrayList<String>().iterator(); it.hasNext(); ) {
                String key = it.next();
                old.put(key, attr.get(key));
            }
        } else if ("idc.group.adminChange".equals(function)) {
            int to = memberIndex(group, "userId", p.optString("userId"));
            for (int i = 0; i < members.length(); i++) {
                members.getJSONObject(i).put("isManager", i == to);
            }
        } else if ("idc.group.userList".equals(function)) {
            for (int i = 0; i < members.length(); i++) {
                JSONObject m = members.getJSONObject(i);
                values.put(new JSONObject().put("userId", m.getInt("userId")).put("isManager", m.getBoolean("isManager"))
                        .put("isCurrentUser", m.optString("account").equals(user))
                        .put("phoneNumber", m.optString("phoneNumber")).put("attr", m.getJSONObject("attr").toString()));
            }
        } else if ("idc.request.add".equals(function)) {
            long id = ++mNextId;
            JSONObject request = new JSONObject().put("requestId", id).put("cuuid", cuuid).put("account", user)
                    .put("attr", attr != null ? attr : new JSONObject()).put("requestState", 0);
            mRequests.put(id, request);
            JSONObject answer = new JSONObject(request.toString());
            answer.remove("account");
            values.put(answer);
        } else if ("idc.request.edit".equals(function)) {
            JSONObject request = mRequests.get(p.optLong("requestId"));
            if (request == null || request.optInt("requestState") != 0 || !cuuid.equals(request.optString("cuuid"))) {
                throw new Refused("no open request " + p.optLong("requestId"));
            }
            request.put("requestState", p.optInt("requestState"));
            // 1: accepted, the requester joins; anything else refuses
            if (request.getInt("requestState") == 1) {
                JSONObject requestAttr = request.getJSONObject("attr");
                member(group, request.getString("account"), requestAttr.optString("phoneNumber"), requestAttr);
            }
            values.put(new JSONObject().put("requestId", request.get("requestId")).put("requestState", request.get("requestState")));
        } else {
            throw new Refused("unknown function " + function);
        }
    }

    private JSONObject member(JSONObject group, String account, String phone, JSONObject attr) throws JSONException {
        JSONObject m = new JSONObject().put("userId", ++mNextId).put("account", account != null ? account : "")
                .put("phoneNumber", phone).put("isManager", false)
                .put("attr", attr != null ? new JSONObject(attr.toString()) : new JSONObject());
        group.getJSONArray("members").put(m);
        return m;
    }

    private static int indexOf(JSONObject group, String key, String value) throws JSONException {
        JSONArray members = group.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).optString(key).equals(value)) {
                return i;
            }
        }
        return -1;
    }

    private static int memberIndex(JSONObject group, String key, String value) throws JSONException, Refused {
        int i = indexOf(group, key, value);
        if (i < 0) {
            throw new Refused("no member with " + key + " " + value);
        }
        return i;
    }
}
