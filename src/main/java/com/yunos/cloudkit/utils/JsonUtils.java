package com.yunos.cloudkit.utils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * JSON helpers.
 */
public class JsonUtils {

    /**
     * A new array with the items of first followed by those of second.
     */
    public static JSONArray joinJSONArray(JSONArray first, JSONArray second) throws JSONException {
        JSONArray joined = new JSONArray();
        for (int i = 0; i < first.length(); i++) {
            joined.put(first.get(i));
        }
        for (int i = 0; i < second.length(); i++) {
            joined.put(second.get(i));
        }
        return joined;
    }
}
