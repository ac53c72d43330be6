// Stand-in for the marathon watch: a device on the push channel (CMNS) with the registration given
// in standin/cloud/cloud-data.json. It answers P2P data by category as the SDK's callers parse it
// (510 SAUTH; 500 bind and unbind with their acks; 8 device info and Bluetooth address, 6 battery;
// 1003001 notifications for its launcher to show), receives the cloud's push2Device notices, and
// keeps everything it got so that a run can show it.
// 9 weather and 19 life cards, kept and acknowledged. Unknown categories get no answer.
// When the cloud asks, it tells its position and its SIM card's number and operator answers.
// Bound to an account in the cloud, it stores its sn, IMEI, SIM number and ICCID there.
package standin.watch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.cloud.Cloud;
import standin.cloud.CloudServer;

public class Watch {
    /** The watch's own launcher, which shows the phone's notifications (category 1003001). */
    public static final String LAUNCHER = "com.android.launcher";

    public interface Replier {
        void reply(String data);
    }

    private static List<Watch> sWatches;

    private final JSONObject mRegistration;
    private final List<JSONObject> mReceived = new CopyOnWriteArrayList<JSONObject>();
    private String mBoundUser = null;
    private String mFirmware = null;
    private JSONObject mWeather = null;
    private final Map<String, JSONObject> mCards = new LinkedHashMap<String, JSONObject>();

    private Watch(JSONObject registration) {
        mRegistration = registration;
    }

    /** The cloud data file as text. */
    public static String dataFile() {
        try (InputStream in = Watch.class.getClassLoader().getResourceAsStream("standin/cloud/cloud-data.json")) {
            return CloudServer.read(in);
        } catch (IOException e) {
            throw new IllegalStateException("standin/cloud/cloud-data.json", e);
        }
    }

    public static synchronized List<Watch> all() {
        if (sWatches == null) {
            sWatches = new ArrayList<Watch>();
            try {
                JSONArray watches = new JSONObject(dataFile()).getJSONArray("watches");
                for (int i = 0; i < watches.length(); i++) {
                    sWatches.add(new Watch(watches.getJSONObject(i)));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return sWatches;
    }

    public static Watch find(String deviceToken, String packageName) {
        for (Watch w : all()) {
            if (w.getDeviceToken().equals(deviceToken)
                    && (w.getPackageName().equals(packageName) || LAUNCHER.equals(packageName))) {
                return w;
            }
        }
        return null;
    }

    public static Watch byCuuid(String cuuid) {
        for (Watch w : all()) {
            if (w.getCuuid().equals(cuuid)) {
                return w;
            }
        }
        return null;
    }

    public String getCuuid() {
        return mRegistration.optString("cuuid");
    }

    public String getDeviceToken() {
        return mRegistration.optString("deviceToken");
    }

    public String getPackageName() {
        return mRegistration.optString("packageName");
    }

    /** Where the watch is, as it tells the cloud when asked: "position" of its registration. */
    public JSONObject position() {
        return mRegistration.optJSONObject("position");
    }

    /** The number of the SIM card in the watch. */
    public String simPhone() {
        return mRegistration.optJSONObject("sim").optString("phone");
    }

    /**
     * Bound to an account in the cloud: the watch stores its property marathon_device_info
     * {"sn","imei","phone_num","iccid"} there (its sn, IMEI, and its SIM card's number and ICCID).
     */
    public void boundInCloud(Cloud cloud) {
        try {
            cloud.saveProperty(getCuuid(), "marathon_device_info", new JSONObject()
                    .put("sn", mRegistration.optString("sn"))
                    .put("imei", mRegistration.optJSONObject("deviceInfo").optString("imei"))
                    .put("phone_num", simPhone())
                    .put("iccid", mRegistration.optJSONObject("sim").optString("iccid")).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The operator's SMS answer to a query of this type ("opFlow", "opBalance") for the watch's SIM. */
    public String operatorAnswer(String type) {
        return mRegistration.optJSONObject("sim").optString(type);
    }

    /** Everything received so far: P2P messages and cloud notices, oldest first. */
    public List<JSONObject> received() {
        return mReceived;
    }

    public synchronized String boundUser() {
        return mBoundUser;
    }

    /** Takes one P2P message {"from","fromPackageName","seq","category","content"} and answers it. */
    public void receiveP2P(String data, Replier replier) {
        try {
            JSONObject msg = new JSONObject(data);
            mReceived.add(msg);
            JSONObject result = answer(msg.optInt("category"), msg.optJSONObject("content"));
            if (result != null) {
                replier.reply(new JSONObject().put("code", 0).put("seq", msg.optInt("seq"))
                        .put("category", msg.optInt("category")).put("result", result.toString()).toString());
            }
        } catch (JSONException e) {
            // not a message of the protocol: nothing to answer
        }
    }

    /** Takes a notice the cloud pushes to this watch; a SUNBIND notice unbinds it. */
    public void receiveNotice(JSONObject notice) {
        mReceived.add(notice);
        JSONObject content = notice.optJSONObject("content");
        try {
            if (content != null && "SUNBIND".equals(content.optString("cmd"))) {
                bindCommand(content.optJSONObject("data"));
            }
        } catch (JSONException e) {
            // a notice without a command: only kept
        }
    }

    private JSONObject answer(int category, JSONObject content) throws JSONException {
        if (content == null) {
            return null;
        }
        switch (category) {
            case 510:
                if (!"SAUTH".equals(content.optString("cmd"))) {
                    return null;
                }
                String user = boundUser();
                JSONObject data = content.optJSONObject("data");
                boolean mine = user != null && data != null && user.equals(data.optString("userid"));
                return new JSONObject().put("ack", mine ? "authsuccess" : "authfail").put("userid", user);
            case 500:
                return "set".equals(content.optString("cmd")) ? bindCommand(content) : null;
            case 6:
            case 8:
                return "get".equals(content.optString("cmd")) ? getCommand(content.optString("type")) : null;
            case 9:
                return "set".equals(content.optString("cmd")) ? setWeather(content) : null;
            case 19:
                return "set".equals(content.optString("cmd")) ? setCards(content.optJSONArray("CardList")) : null;
            case 1003001:
                return "notification".equals(content.optString("type")) ? new JSONObject().put("ack", "shown") : null;
            default:
                return null;
        }
    }

    /** The firmware the watch runs: its registration's osVersion until it installs another. */
    public synchronized String firmwareVersion() {
        return mFirmware != null ? mFirmware
                : mRegistration.optJSONObject("deviceInfo").optString("osVersion");
    }

    /** The watch installs a firmware (as after a firmware update reached it). */
    public synchronized void installFirmware(String version) {
        mFirmware = version;
    }

    /**
     * {"cmd":"get","type":...}: "device_info" (its device record, with the firmware it runs),
     * "mac_address" (its classic Bluetooth address), "battery" (level in percent), each as {"content":{..}}.
     */
    private JSONObject getCommand(String type) throws JSONException {
        JSONObject info = mRegistration.getJSONObject("deviceInfo");
        JSONObject content;
        if ("device_info".equals(type)) {
            content = new JSONObject(info.toString()).put("osVersion", firmwareVersion());
        } else if ("mac_address".equals(type)) {
            content = new JSONObject().put("mac_address", info.optString("btmac"));
        } else if ("battery".equals(type)) {
            content = new JSONObject().put("level", mRegistration.optInt("battery", 100));
        } else {
            return null;
        }
        return new JSONObject().put("content", content.put("interface", "get_" + type));
    }

    /** {"action":"bind"|"unbind","phoneid","userid"}: a watch bound to another user refuses both. */
    private synchronized JSONObject bindCommand(JSONObject cmd) throws JSONException {
        String action = cmd != null ? cmd.optString("action") : "";
        String user = cmd != null ? cmd.optString("userid") : "";
        boolean free = mBoundUser == null || mBoundUser.equals(user);
        if ("bind".equals(action)) {
            if (free) {
                mBoundUser = user;
            }
            return new JSONObject().put("ack", free ? "bindsuccess" : "bindfail");
        }
        if ("unbind".equals(action)) {
            boolean ok = mBoundUser != null && free;
            if (ok) {
                mBoundUser = null;
            }
            return new JSONObject().put("ack", ok ? "unbindsuccess" : "unbindfail");
        }
        return null;
    }

    /** The weather the watch shows: the last {"cmd":"set",...} it got on category 9, or null. */
    public synchronized JSONObject weather() {
        return mWeather;
    }

    private synchronized JSONObject setWeather(JSONObject weather) throws JSONException {
        mWeather = weather;
        return new JSONObject().put("content", new JSONObject().put("result", "ok"));
    }

    /** The life cards the watch holds, by card id. */
    public synchronized Map<String, JSONObject> cards() {
        return new LinkedHashMap<String, JSONObject>(mCards);
    }

    /** Keeps the cards of a CardList and acknowledges the ids it took; a list without one is refused. */
    private synchronized JSONObject setCards(JSONArray list) throws JSONException {
        if (list == null) {
            return new JSONObject().put("content", new JSONObject().put("result", "fail"));
        }
        JSONArray ids = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject card = list.optJSONObject(i);
            if (card != null && card.has("cardId")) {
                mCards.put(card.getString("cardId"), card);
                ids.put(card.getString("cardId"));
            }
        }
        return new JSONObject().put("content", new JSONObject().put("result", "ok").put("cardIds", ids));
    }

    // Wi-Fi networks in the watch's range (SSID to password) and the one it joined
    private static final Map<String, String> sWifiInRange = new ConcurrentHashMap<String, String>();
    private String mWifi = null;
    private final Map<String, String> mBindAuths = new HashMap<String, String>();
    private final List<String> mTrack = new ArrayList<String>();
    private int mTrackSent = 0;

    /** A Wi-Fi network the watches can join. */
    public static void wifiInRange(String ssid, String password) {
        sWifiInRange.put(ssid, password);
    }

    public synchronized String joinedWifi() {
        return mWifi;
    }

    /** The watch records a line of its track log (as it does while in use). */
    public synchronized void logTrack(String line) {
        mTrack.add(line);
    }

    /** The phone id that authorised a bind of the given kind ("alipay"), or null. */
    public synchronized String bindAuth(String type) {
        return mBindAuths.get(type);
    }

    /**
     * Cooee provisioning: a network in range with this password is joined and the watch tells the
     * phone with a JSON datagram {"cuuid","ssid","ip"} to UDP port 40010 of this machine; otherwise
     * it stays silent.
     */
    public void receiveCooee(String ssid, String password, int phoneIp) {
        if (password == null || !password.equals(sWifiInRange.get(ssid))) {
            return;
        }
        synchronized (this) {
            mWifi = ssid;
        }
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] data = new JSONObject().put("cuuid", getCuuid()).put("ssid", ssid).put("ip", "127.0.0.1")
                    .toString().getBytes("UTF-8");
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 40010));
        } catch (IOException | JSONException e) {
            // nothing reaches the phone
        }
    }

    /**
     * Takes one frame over Bluetooth LE {"seq","category","content"} and answers
     * {"seq","category","content":{..}}. Besides the categories above it knows 15 (bind
     * authorisation {"action":"bindauth","type","phoneid"}) and 8 "track" (its track log; "msg":"ack"
     * drops the part it last gave).
     */
    public void receiveBle(String frame, Replier replier) {
        try {
            JSONObject msg = new JSONObject(frame);
            mReceived.add(msg);
            int category = msg.optInt("category");
            JSONObject content = msg.optJSONObject("content");
            JSONObject result = content == null ? null : bleAnswer(category, content);
            if (result == null) {
                result = answer(category, content);
            }
            if (result != null) {
                replier.reply(new JSONObject().put("seq", msg.optInt("seq")).put("category", category)
                        .put("content", result.has("content") ? result.get("content") : result).toString());
            }
        } catch (JSONException e) {
            // not a frame of the protocol: nothing to answer
        }
    }

    private synchronized JSONObject bleAnswer(int category, JSONObject content) throws JSONException {
        if (category == 15 && "bindauth".equals(content.optString("action"))) {
            mBindAuths.put(content.optString("type"), content.optString("phoneid"));
            return new JSONObject().put("ack", "authsuccess").put("type", content.optString("type"));
        }
        if (category == 8 && "get".equals(content.optString("cmd")) && "track".equals(content.optString("type"))) {
            if ("ack".equals(content.optString("msg"))) {
                mTrack.subList(0, mTrackSent).clear();
                mTrackSent = 0;
                return new JSONObject().put("interface", "ack_track");
            }
            mTrackSent = mTrack.size();
            StringBuilder log = new StringBuilder();
            for (String line : mTrack) {
                log.append(log.length() > 0 ? "\n" : "").append(line);
            }
            return new JSONObject().put("interface", "get_track").put("log", log.toString());
        }
        return null;
    }
}
