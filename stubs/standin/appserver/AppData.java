// The state and answers of the app server stand-in (see AppServer): the users' runs with their track
// points and the SIM cards with their phone numbers, read from standin/appserver/appserver-data.json
// and kept in memory with the activations it is told of. Signs are checked as the app's SignMaker
// makes them: MD5 of the sorted "k=v&" form params (sign left out) followed by "key=" + sign_key.
package standin.appserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AppData {
    public static final int PAGE_SIZE = 20;

    /** An error answer: its HTTP status and message. */
    public static class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final String mSignKey;
    private final JSONArray mTrackFields;
    private final Map<String, List<JSONObject>> mRuns = new HashMap<String, List<JSONObject>>();
    private final Map<String, JSONObject> mSims = new HashMap<String, JSONObject>();
    private final Map<String, JSONObject> mActivations = new HashMap<String, JSONObject>();

    AppData() {
        try (InputStream in = AppData.class.getClassLoader().getResourceAsStream("standin/appserver/appserver-data.json")) {
            JSONObject data = new JSONObject(AppServer.read(in));
            mSignKey = data.getString("sign_key");
            mTrackFields = data.getJSONArray("track_fields");
            JSONArray users = data.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                JSONArray runs = users.getJSONObject(i).getJSONArray("runs");
                List<JSONObject> list = runs(users.getJSONObject(i).getString("user_id"));
                for (int j = 0; j < runs.length(); j++) {
                    list.add(runs.getJSONObject(j));
                }
            }
            JSONArray sims = data.getJSONArray("sims");
            for (int i = 0; i < sims.length(); i++) {
                mSims.put(sims.getJSONObject(i).getString("iccid"), sims.getJSONObject(i));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("standin/appserver/appserver-data.json", e);
        }
    }

    /** The runs of userId, as held (a test may change them). */
    public synchronized List<JSONObject> runs(String userId) {
        if (!mRuns.containsKey(userId)) {
            mRuns.put(userId, new ArrayList<JSONObject>());
        }
        return mRuns.get(userId);
    }

    /** The activation recorded for iccid, or null. */
    public synchronized JSONObject activation(String iccid) {
        return mActivations.get(iccid);
    }

    synchronized void checkSign(Map<String, String> params) throws Failure {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
            if (!"sign".equals(e.getKey())) {
                text.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        text.append("key=").append(mSignKey);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            if (!hex.toString().equals(params.get("sign"))) {
                throw new Failure(403, "bad sign");
            }
        } catch (java.security.NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs newest first, without their tracks. */
    private List<JSONObject> newestFirst(String userId) {
        List<JSONObject> runs = new ArrayList<JSONObject>(runs(userId));
        Collections.sort(runs, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(b.optLong("create_at"), a.optLong("create_at"));
            }
        });
        return runs;
    }

    synchronized JSONArray history(String userId, int page) throws Failure, JSONException {
        if (page < 1) {
            throw new Failure(400, "page starts at 1");
        }
        List<JSONObject> runs = newestFirst(userId);
        JSONArray result = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(runs.size(), page * PAGE_SIZE); i++) {
            JSONObject sport = new JSONObject(runs.get(i).toString());
            sport.remove("track");
            result.put(sport);
        }
        return result;
    }

    private JSONObject run(String userId, String sportKey) throws Failure {
        for (JSONObject run : runs(userId)) {
            if (sportKey.equals(run.optString("sport_key"))) {
                return run;
            }
        }
        throw new Failure(404, "no run " + sportKey + " of user " + userId);
    }

    /** The run's track points as Records. */
    private JSONArray records(JSONObject run) throws JSONException {
        JSONArray track = run.getJSONArray("track");
        JSONArray records = new JSONArray();
        for (int i = 0; i < track.length(); i++) {
            JSONObject record = new JSONObject().put("sport_key", run.getString("sport_key"));
            for (int f = 0; f < mTrackFields.length(); f++) {
                record.put(mTrackFields.getString(f), track.getJSONArray(i).get(f));
            }
            records.put(record);
        }
        return records;
    }

    synchronized JSONObject item(String userId, String sportKey) throws Failure, JSONException {
        return new JSONObject().put("sport_key", sportKey).put("records", records(run(userId, sportKey)));
    }

    /** Each completed kilometre's number and time, from the track points that end one. */
    synchronized JSONObject perKm(String userId, String sportKey) throws Failure, JSONException {
        JSONArray records = records(run(userId, sportKey));
        JSONArray km = new JSONArray();
        for (int i = 0; i < records.length(); i++) {
            JSONObject r = records.getJSONObject(i);
            if (r.getInt("km_time") > 0) {
                km.put(new JSONObject().put("km_num", r.getInt("km_num")).put("km_time", r.getInt("km_time")));
            }
        }
        return new JSONObject().put("sport_key", sportKey).put("km", km);
    }

    /** Totals over the user's runs: metres, seconds, the highest speed of any track point, count. */
    synchronized JSONObject analysis(String userId) throws JSONException {
        double distance = 0;
        long time = 0;
        double maxSpeed = 0;
        for (JSONObject run : runs(userId)) {
            distance += run.getDouble("distance");
            time += run.getLong("duration");
            JSONArray records = records(run);
            for (int i = 0; i < records.length(); i++) {
                maxSpeed = Math.max(maxSpeed, records.getJSONObject(i).getDouble("speed"));
            }
        }
        return new JSONObject().put("distance", distance).put("time", time).put("max_speed", maxSpeed)
                .put("count", runs(userId).size());
    }

    /** The number of the SIM card with this ICCID and IMEI; an empty one of the two is not compared. */
    synchronized JSONObject phone(String iccid, String imei) throws Failure, JSONException {
        if (iccid.isEmpty() && imei.isEmpty()) {
            throw new Failure(400, "missing iccid and imei");
        }
        for (JSONObject sim : mSims.values()) {
            if ((iccid.isEmpty() || iccid.equals(sim.getString("iccid")))
                    && (imei.isEmpty() || imei.equals(sim.getString("imei")))) {
                return new JSONObject().put("phone", sim.getString("phone"));
            }
        }
        throw new Failure(404, "no phone number for ICCID " + iccid + " and IMEI " + imei);
    }

    synchronized JSONObject activate(String iccid, String certNum, String certAddr, String certName)
            throws Failure, JSONException {
        JSONObject sim = mSims.get(iccid);
        if (sim == null) {
            throw new Failure(404, "unknown SIM card " + iccid);
        }
        if (mActivations.containsKey(iccid)) {
            throw new Failure(409, "SIM card " + iccid + " is already activated");
        }
        JSONObject activation = new JSONObject().put("iccid", iccid).put("phone", sim.getString("phone"))
                .put("cert_name", certName).put("cert_num", certNum).put("cert_addr", certAddr)
                .put("activated_at", System.currentTimeMillis() / 1000);
        mActivations.put(iccid, activation);
        return new JSONObject().put("iccid", iccid).put("phone", sim.getString("phone"));
    }
}
