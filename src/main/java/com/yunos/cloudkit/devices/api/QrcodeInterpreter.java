package com.yunos.cloudkit.devices.api;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a watch's QR code. It comes in two forms: a JSON object, or a URL whose query holds sn,
 * id and mid. Both name the device in the cloud as mid_id.
 */
public class QrcodeInterpreter {

    public static class QrCodeJsonInfo {
        public String mid;
        public String id;
    }

    public static boolean isQrJsonCode(String code) {
        if (code == null) {
            return false;
        }
        try {
            new JSONObject(code);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * The query parameters of the URL as strings; an empty object when there are none.
     */
    public static JSONObject getJsonInfoFromUrl(String url) {
        JSONObject info = new JSONObject();
        int start = url == null ? -1 : url.indexOf('?');
        if (start < 0) {
            return info;
        }
        int end = url.indexOf('#', start);
        String query = end < 0 ? url.substring(start + 1) : url.substring(start + 1, end);
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            try {
                info.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
            }
        }
        return info;
    }

    /**
     * mid and id of either form; null when the code holds no id.
     */
    public static QrCodeJsonInfo getQrJsonCode(String code) {
        if (code == null) {
            return null;
        }
        JSONObject json;
        try {
            json = new JSONObject(code);
        } catch (JSONException e) {
            json = getJsonInfoFromUrl(code);
        }
        if (json.optString("id").length() == 0) {
            return null;
        }
        QrCodeJsonInfo info = new QrCodeJsonInfo();
        info.mid = json.optString("mid");
        info.id = json.optString("id");
        return info;
    }
}
