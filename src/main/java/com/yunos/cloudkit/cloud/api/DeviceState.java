/*
 * Reads and saves device properties by sending JSON messages to the handler target through
 * CloudDataCenter.PushMessageToIdc. Each method builds its request object, reports -10 at once if
 * that fails, and otherwise sends it with a wrapper callback that turns the cloud's reply into the
 * result the caller gets. The two readers expect a JSON array of objects and pass on the "value"
 * of the first one. The writer reports 0 on success. Failure codes from the cloud are forwarded
 * unchanged.
 */
package com.yunos.cloudkit.cloud.api;

import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.OnResultCallback;
import com.yunos.cloudkit.cloud.TargetConfig;
import com.yunos.cloudkit.cloud.impl.CloudDataCenter;

import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceState {

    /**
     * Looks up one property, named by key, of the device with this cuuid via
     * "idc.property.propertySearch".
     */
    public static void getDeviceState(final String device_id, String key, final CallCloudCallback callback) {
        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("cuuid", device_id).put("key", key);
        }
        catch (JSONException e1) {
            // The request could not be built, so nothing is sent.
            callback.onFail(-10);
            return;
        }

        CloudDataCenter.instance().PushMessageToIdc(TargetConfig.getTargetName_handler(),
                                                    "idc.property.propertySearch", jsonobj,
                                                    new CallCloudCallback() {

                                                        @Override
                                                        public void onSuccess(final String data) {
                                                            JSONObject obj;
                                                            try {
                                                                // Only the first element is read; an empty array
                                                                // makes getJSONObject(0) throw, so it reports -1
                                                                // like any other parse failure. For example, data
                                                                // "[]" gives -1, while "[{\"value\":\"on\"}]" gives
                                                                // "on".
                                                                JSONArray array = new JSONArray(data);
                                                                obj = array.getJSONObject(0);
                                                                callback.onSuccess(obj.getString("value"));
                                                            }
                                                            catch (JSONException e) {
                                                                e.printStackTrace();
                                                                callback.onFail(-1);
                                                            }
                                                        }

                                                        @Override
                                                        public void onFail(final int reponseCode) {
                                                            callback.onFail(reponseCode);
                                                        }
                                                    });

    }

    /**
     * Unlike getDeviceState, sends no cuuid and uses "idc.property.propertyDeviceSearch". It also
     * tells an empty result (-4) apart from a malformed one (-5).
     */
    public static void getDeviceStateForKey(String key, final CallCloudCallback callback) {
        JSONObject jsonobj = new JSONObject();

        try {
            jsonobj.put("key", key);
        }
        catch (JSONException e1) {
            callback.onFail(-10);
            return;
        }

        CloudDataCenter.instance().PushMessageToIdc(TargetConfig.getTargetName_handler(),
                                                    "idc.property.propertyDeviceSearch", jsonobj,
                                                    new CallCloudCallback() {

                                                        @Override
                                                        public void onSuccess(final String data) {
                                                            JSONArray array;
                                                            try {
                                                                array = new JSONArray(data);
                                                                // An empty array means no match and reports -4
                                                                // rather than the parse failure code.
                                                                if (array.length() == 0) {
                                                                    callback.onFail(-4);
                                                                } else {
                                                                    JSONObject obj = array.getJSONObject(0);
                                                                    callback.onSuccess(obj.getString("value"));
                                                                }
                                                            }
                                                            catch (JSONException e) {
                                                                e.printStackTrace();
                                                                callback.onFail(-5);

                                                            }

                                                        }

                                                        @Override
                                                        public void onFail(final int reponseCode) {
                                                            callback.onFail(reponseCode);
                                                        }

                                                    });

    }

    /**
     * Saves all given properties in one "idc.property.propertySave" request shaped as {"cuuid":
     * id, "properties": [{"key": k, "value": v}, ...]}; an empty map sends an empty array.
     */
    public static void setDeviceState(String device_id, Map<String, String> properties, final OnResultCallback callback) {

        JSONObject jsonobj = new JSONObject();

        try {
            jsonobj.put("cuuid", device_id);

            JSONArray array = new JSONArray();
            Set<String> keys = properties.keySet();
            // Array order follows the map's key-set iteration order, so two maps with equal
            // entries may send differently ordered arrays.
            for (String k : keys) {
                JSONObject obj = new JSONObject();
                obj.put("key", k)
                   .put("value", properties.get(k));
                array.put(obj);
            }

            jsonobj.put("properties", array);

        }
        catch (JSONException e1) {
            // A build failure reports -10 through onResult and sends nothing.
            callback.onResult(-10);
            return;
        }

        CloudDataCenter.instance().PushMessageToIdc(TargetConfig.getTargetName_handler(),
                                                    "idc.property.propertySave", jsonobj,
                                                    new CallCloudCallback() {

                                                        @Override
                                                        public void onSuccess(final String data) {
                                                            // The reply body is not read; any success is
                                                            // reported as result 0, and a failure passes the
                                                            // cloud's code through as the result.
                                                            callback.onResult(0);
                                                        }

                                                        @Override
                                                        public void onFail(final int reponseCode) {
                                                            callback.onResult(reponseCode);
                                                        }

                                                    });
    }
}
