/*
 * Binds and unbinds a device by sending JSON commands over a device connection, then records the
 * change with the cloud. doBind loads the stored device info and adds the stored adminkp to its
 * detail JSON. It then sends a "bind" command and calls bindDeviceToCloud with "login" only after
 * the device acks. doUnBind sends "unbind", falling back to a cloud push notice if the direct send
 * fails; on result 0 it calls the same cloud method with "logout" and drops the device from local
 * storage. Each stage reports a UT event, and all results travel as int codes where 0 means
 * success.
 */
package com.yunos.cloudkit.devices.impl;

import com.yunos.cloudkit.account.AccountManagerImpl;
import com.yunos.cloudkit.api.callback.BindingListener;
import com.yunos.cloudkit.api.callback.OnResultCallback;
import com.yunos.cloudkit.api.callback.SendDataCallback;
import com.yunos.cloudkit.cloud.api.CloudManager;
import com.yunos.cloudkit.cloud.impl.CloudDataCenter;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.api.DeviceManager;
import com.yunos.cloudkit.devices.device.DeviceInfo;
import com.yunos.cloudkit.init.CloudKitProfile;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.tools.UTMini;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binder for devices driven by JSON "set" commands; mDevice comes from the base class and supplies
 * the address, cuuid and mid used here.
 */
public class DeviceBinderJsonInfo extends DeviceBinderImplBase {
    private static final String TAG = DeviceBinderJsonInfo.class.getSimpleName();

    public DeviceBinderJsonInfo(DeviceImpl device) {
        super(device);
    }

    @Override
    protected void doBind(final DeviceConnection conn, final BindingListener listener) {
    	//获得device信息
    	UTMini.sendUTData(UTMini.JSON_BIND);
    	// Device info is looked up by address; null means nothing is stored for this device, and
    	// binding stops with -10000.
    	DeviceInfo tmpdeviceinfo = SharedPreferencesUtil.getDeviceInfo(mDevice.getAddress());
    	if (tmpdeviceinfo != null) {
    		try {
				// If the detail is not valid JSON, the JSONException is swallowed, the detail
				// keeps its old value and binding goes on without adminkp.
				JSONObject detailobj = new JSONObject(tmpdeviceinfo.getDetail());
				//从sharepreference中读取adminkp
				detailobj.put("adminkp", SharedPreferencesUtil.getKp());
				tmpdeviceinfo.setDetail(detailobj.toString());
			} catch (JSONException e1) {
			}
    	}
    	// Final copy so the anonymous callbacks below can capture it.
    	final DeviceInfo deviceInfo = tmpdeviceinfo;
    	//物理层面的device不能没有
		if(deviceInfo == null){
			try {
				StringBuffer para = new StringBuffer();
		    	para.append("address=");
		    	para.append(mDevice.getAddress());
		    	para.append(";cuuid=");
		    	para.append(mDevice.getCuuid());
		    	para.append(";mid=");
		    	para.append(mDevice.getMid());
		    	UTMini.sendUTData(UTMini.JSON_BIND_FAILED, -10000, "deviceInfo == null");
			} catch (Exception e) {
			}
			// The listener gets -10000 without any command being sent to the device.
			bindNotify(listener, false, -10000);
			return;
		}
		CKLOG.Debug(TAG, "dobind-bindRemoteDevice cuuid="+mDevice.getCuuid());
        // Two steps in order: the device must answer "bindsuccess" first, and only then is the
        // binding pushed to the cloud.
        bindRemoteDevice(conn, mDevice.getCuuid(), new OnResultCallback() {
            @Override
            public void onResult(int resultCode) {
                if (0 == resultCode) { // 通信以及绑定成功,直接绑定到云端
                	CKLOG.Debug(TAG, "2-bindRemoteDevice success:" + resultCode);
                	CKLOG.Debug(TAG, "3-bindDeviceToCloud deviceInfo="+deviceInfo.toString());
                    // The "login" tag marks a bind; doUnBind calls the same method with "logout"
                    // to undo it.
                    CloudDataCenter.instance().bindDeviceToCloud(conn, deviceInfo, new BindingListener() {
                        @Override
                        public void onSuccess(int resultCode) {
							UTMini.sendUTData(UTMini.JSON_BIND_SUCCESS);
							listener.onSuccess(resultCode);
                        }

                        @Override
                        public void onFail(int resultCode) {
							try {
                    			StringBuffer para = new StringBuffer();
				    	    	para.append("address=");
				    	    	para.append(mDevice.getAddress());
				    	    	para.append(";cuuid=");
				    	    	para.append(mDevice.getCuuid());
				    	    	para.append(";mid=");
				    	    	para.append(mDevice.getMid());
				    	    	para.append(";device=");
   			                	para.append(mDevice.getDeviceInfo());
    			        		UTMini.sendUTData(UTMini.JSON_BIND_FAILED, resultCode, "bindDeviceToCloud onFail", para.toString());
							} catch (Exception e) {
							}
        					// Called outside the try, so a failure while building the UT report
        					// cannot stop the listener from being told.
        					listener.onFail(resultCode);
                        }
                    }, "login");
                } else {
					CKLOG.Debug(TAG, "2-bindRemoteDevice failed:" + resultCode);
                	// Here the listener is told before the UT failure report, unlike the cloud
                	// failure path above.
                	listener.onFail(resultCode);
					try {
                		StringBuffer para = new StringBuffer();
		    	    	para.append("address=");
		    	    	para.append(mDevice.getAddress());
		    	    	para.append(";cuuid=");
		    	    	para.append(mDevice.getCuuid());
		    	    	para.append(";mid=");
		    	    	para.append(mDevice.getMid());
			    	    para.append(";device=");
	    	            para.append(mDevice.getDeviceInfo());
		    	    	UTMini.sendUTData(UTMini.JSON_BIND_FAILED, resultCode, "bindRemoteDevice", para.toString());
					} catch (Exception e) {
					}
                }
            }
        });
    	
    }

    @Override
    protected void doUnBind(final DeviceConnection conn, final DeviceInfo info, final BindingListener listener) {
    	UTMini.sendUTData(UTMini.JSON_UNBIND);
        unBindRemoteDevice(conn, mDevice.getCuuid(), new OnResultCallback() {
            @Override
            public void onResult(int resultCode) {
                if (0 == resultCode) {
                    // The listener receives the cloud result, but the local removal below runs
                    // right after this call and is not conditioned on that result.
                    CloudDataCenter.instance().bindDeviceToCloud(conn, info, listener,"logout");
                    CKLOG.Debug(TAG, "unBindRemoteDevice success"); //记录日志
                    //remove device从sharepreference
                    SharedPreferencesUtil.removeDevice(mDevice.getCuuid());
                    // Removed from both the preferences store and DeviceManager so that neither
                    // keeps a device that has been unbound.
                    DeviceManager.instance().removeDevice(mDevice);
                } else {
                    CKLOG.Debug(TAG, "unBindRemoteDevice fail");
                    // On failure, local records stay as they are, so the device still counts as
                    // bound here.
                    listener.onFail(resultCode);
		    		UTMini.sendUTData(UTMini.JSON_UNBIND_FAILED, resultCode, "unBindRemoteDevice");
                }
            }
        });
    }
    
    //发送unbind的json信息, 直连失败时通过push通知设备
    private void unBindRemoteDevice(DeviceConnection conn, final String cuuid, final OnResultCallback callback) {
        CKLOG.Debug(TAG, "unbindRemoteDevice...");
        // The command matches the bind command except for action "unbind", so the device can tell
        // the two apart by that field alone.
        try {
        	// Final so onFail can reuse the same command inside the push notice.
        	final JSONObject param;
        	param = new JSONObject().put("cmd", "set").put("action", "unbind").put("ver", "1.1")
        			.put("phoneid", CloudKitProfile.instance().getDeviceId()).put("userid",AccountManagerImpl.instance().getUserId() );
        	conn.sendData(param, 500, 10000, new SendDataCallback(500) {
                @Override
                public void onSuccess(String data) {
                    try {
                        // The ack sits inside "dat" and then "result", as in the bind reply.
                        JSONObject obj = new JSONObject(new JSONObject(new JSONObject(data).getString("dat")).getString("result"));
                        String ack = obj.optString("ack");
                        // Case-sensitive match, unlike bind's equalsIgnoreCase; a missing ack
                        // gives "" from optString and so -43.
                        if (!ack.equals("unbindsuccess")) {
                            // 解绑失败 需要回调
                            callback.onResult(-43);
                            return ;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // -5 for an unparsable reply, the same code bind uses.
                        callback.onResult(-5);
                        return ;
                    }
                    callback.onResult(0);

                }

                @Override
                public void onFail(int code) {
                	// Direct send failed: the original command is wrapped as
                	// {"cmd":"SUNBIND","data":param} and delivered through the cloud push instead.
                	JSONObject obj = new JSONObject();
                	try {
                		obj.put("cmd", "SUNBIND").put("data", param);
					} catch (JSONException e) {
						// Only printed; the push is still sent with whatever obj holds.
						e.printStackTrace();
					}
                    // The push result code is forwarded unchanged, so a 0 from the push counts as
                    // a successful unbind in doUnBind.
                    CloudManager.instance().pushNotice(cuuid, SharedPreferencesUtil.getPackageName(cuuid), "unbinddevice", 1003016, obj, new OnResultCallback() {
						
						@Override
						public void onResult(int resultCode) {
							CKLOG.Debug(TAG, "call pushNotice to unbind device, code: " + resultCode);
							callback.onResult(resultCode);
						}
					});
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            // -10 marks a failure to build the command, distinct from the -5 bind uses for the
            // same case.
            callback.onResult(-10);
        }
    }

    private void bindRemoteDevice(DeviceConnection conn, final String cuuid, final OnResultCallback callback) {
        CKLOG.Debug(TAG, "bindRemoteDevice...");
        try {
            JSONObject param = new JSONObject().put("cmd", "set").put("action", "bind").put("ver", "1.1")
            		.put("phoneid", CloudKitProfile.instance().getDeviceId()).put("userid", AccountManagerImpl.instance().getUserId());
            // Unlike unbind there is no push fallback: any send failure becomes FAIL_BIND_CMNS.
            conn.sendData(param,500, new SendDataCallback(500) {

                @Override
                public void onSuccess(String resData) {
                    try {
                        // The reply is parsed in three layers: the outer object, then "dat", then
                        // "result". For example,
                        // {"dat":"{\"result\":\"{\\\"ack\\\":\\\"BindSuccess\\\"}\"}"} yields ack
                        // "BindSuccess", which matches ignoring case and gives 0. A missing dat or
                        // result throws and gives -5.
                        JSONObject obj = new JSONObject(resData);
                        String dat = obj.getString("dat");
                        obj = new JSONObject(dat);
                        String result = obj.getString("result");
                        obj = new JSONObject(result);
                        String ack  = obj.optString("ack");
                        if (ack.equalsIgnoreCase("bindsuccess")) {
                        	CKLOG.Debug(TAG, "bindRemoteDevice successfully!");
                            callback.onResult(0);
                        } else {
                        	CKLOG.Error(TAG, "fail to bindRemoteDevice..."+resData);
                        	// Any other ack, including an empty one, is reported as -43, the same
                        	// code unbind uses for a refused ack.
                        	callback.onResult(-43);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                		CKLOG.Error(TAG, "bindRemoteDevice json exception..");
                        callback.onResult(-5);
                    }
                }

                @Override
                public void onFail(int code) {
					CKLOG.Error(TAG, "bindRemoteDevice: failCode="+code);
                    // The device's own fail code is only logged; callers always see
                    // FAIL_BIND_CMNS.
                    callback.onResult(BindingListener.FAIL_BIND_CMNS);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            // Building the command failed, so nothing was sent and the callback gets -5 straight
            // away.
            callback.onResult(-5);
        }
        
    }

    @Override
    public boolean deviceBindedByOther() {
    	// Precondition: the default connection must be a CarrierDeviceConnection, or the cast
    	// below throws ClassCastException.
    	DeviceConnection conn = mDevice.getDefaultDeviceConnection();
    	CarrierDeviceConnection carrierConn = (CarrierDeviceConnection) conn;   
    	return carrierConn.deviceBindedByOther();
    }
    


}
