// Stand-in for the YunOS CMNS push client service (com.yunos.baseservice.cmns_client.client.CmnsService)
// that CmnsBridgeService binds, running in the app's process. It connects with the app's key and
// secret, gives the app a device token, carries app data up to the cloud replacement
// (standin.cloud.CloudServer, POST /cmns) and P2P data to the stand-in watches (standin.watch.Watch),
// and brings their answers and the cloud's notices back as the local broadcasts CmnsBridgeService
// listens for.
package com.yunos.baseservice.cmns_client.client;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.yunos.baseservice.cmns_client.sdk.AppDeviceToken;
import com.yunos.baseservice.cmns_client.sdk.CmnsAndroidClientSDK;
import com.yunos.baseservice.cmns_client.sdk.MessageResult;

import org.json.JSONObject;

import java.util.UUID;

import standin.cloud.Cloud;
import standin.cloud.CloudServer;
import standin.watch.Watch;

public class CmnsService extends Service {
    static final String ACTION_CONNECT_STATUS = "com.yunos.cmns.ConnectStatus";
    static final int STATUS_CONNECTED = 0;
    static final int STATUS_SIGN_REFUSED = 20001;

    private final Client mClient = new Client();

    @Override
    public IBinder onBind(Intent intent) {
        return mClient;
    }

    private String persisted(String key) {
        SharedPreferences prefs = getSharedPreferences("standin_cmns", Context.MODE_PRIVATE);
        String value = prefs.getString(key, null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            prefs.edit().putString(key, value).commit();
        }
        return value;
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /** Delivers P2P data sent to this app, as CMNS does: action = package, extra payload = {"dat":data}. */
    private void deliver(String data) {
        try {
            Intent intent = new Intent(getPackageName());
            intent.putExtra("payload", new JSONObject().put("dat", data).toString());
            broadcast(intent);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private class Client extends CmnsAndroidClientSDK.Stub {
        private volatile boolean mConnected = false;

        @Override
        public void initConnectionBySign(String appKey, String appSecret) {
            mConnected = appKey != null && !appKey.isEmpty() && appSecret != null && !appSecret.isEmpty();
            Intent status = new Intent(ACTION_CONNECT_STATUS);
            status.putExtra("status", mConnected ? STATUS_CONNECTED : STATUS_SIGN_REFUSED);
            broadcast(status);
        }

        @Override
        public boolean isConnected() {
            return mConnected;
        }

        @Override
        public String getDeviceId() {
            // In this stub the device id is a random UUID saved in the app's own preferences, so
            // it lasts only until the app's data is cleared; the real client reports the id of the
            // device.
            return persisted("device_id");
        }

        @Override
        public void getAppDeviceToken(String appKey, AppDeviceToken callback) throws RemoteException {
            if (mConnected) {
                CloudServer.cloud().connectPhone(persisted("token_" + appKey), new Cloud.NoticeSink() {
                    public void notice(String cuuid, String content, int noticeId, int occurTime) {
                        Intent intent = new Intent(getPackageName() + "_idcserver");
                        intent.putExtra("cuuid", cuuid).putExtra("content", content)
                                .putExtra("noticeId", noticeId).putExtra("occurTime", occurTime);
                        broadcast(intent);
                    }
                });
                callback.getAppDeviceToken(persisted("token_" + appKey), null);
            } else {
                callback.getAppDeviceToken(null, "not connected");
            }
        }

        @Override
        public void sendAppData(final String appKey, final String tag, final String data, final MessageResult result)
                throws RemoteException {
            if (!mConnected) {
                result.sendError("not connected");
                return;
            }
            new Thread(new Runnable() {
                public void run() {
                    try {
                        String answer = CloudServer.post("/cmns", new JSONObject().put("appKey", appKey)
                                .put("tag", tag).put("data", data).put("package", getPackageName()).toString());
                        JSONObject obj = new JSONObject(answer);
                        if (obj.optInt("code", -1) == 0) {
                            result.sendSuccess(0);
                        } else {
                            result.sendError(obj.optString("msg"));
                        }
                        result.sendOver();
                    } catch (Exception e) {
                        try {
                            result.sendError(String.valueOf(e));
                        } catch (RemoteException ignored) {
                        }
                    }
                }
            }).start();
        }

        @Override
        public void sendP2PData(String destPackage, String destAppKey, String destDeviceToken, String data,
                MessageResult result) throws RemoteException {
            Watch watch = Watch.find(destDeviceToken, destPackage);
            if (!mConnected || watch == null) {
                result.sendError(mConnected ? "no device " + destDeviceToken : "not connected");
                return;
            }
            result.sendSuccess(0);
            watch.receiveP2P(data, new Watch.Replier() {
                public void reply(String answer) {
                    deliver(answer);
                }
            });
        }
    }
}
