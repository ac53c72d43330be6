// Stand-in for the sign-in SDK's JSON helper: only toMap, which the life-card sync calls. Nested
// objects and arrays stay JSON (JSONObject, JSONArray), so their string form is JSON text again.
package com.alibaba.sdk.android.util;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JSONUtils {

    public static Map<String, Object> toMap(JSONObject obj) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (Iterator<String> keys = obj.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, obj.opt(key));
        }
        return map;
    }
}
