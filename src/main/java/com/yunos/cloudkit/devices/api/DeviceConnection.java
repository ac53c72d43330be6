/*
 * Abstract link to one device. Subclasses report access type, address, cuuid and connection state,
 * connect and disconnect, send JSON payloads tagged with a category (optionally with a timeout and
 * a target package), and deliver incoming data to observers. Device data observers register per
 * category and receive the sender's address. Server data observers receive the package name and
 * app version, optionally scoped to one cuuid.
 */
package com.yunos.cloudkit.devices.api;

import com.yunos.cloudkit.api.callback.SendDataCallback;

import org.json.JSONObject;

abstract public class DeviceConnection {
    
    public interface DeviceDataObserver {
        void onReceiveData(String data, int address);
    }

    
    public interface ServerDataObserver {
        void onReceiveData(String data, String packageName, String appVersion);
    }
    
    // 表示当前设备尚未被连接
    public static final int DEVICE_UNCONNECT = 0;
    /**
     * None of these state codes takes the value 3, and their order does not follow connection
     * progress, so compare them by equality only.
     */
    public static final int DEVICE_DISCONNECTED = 1;
    public static final int DEVICE_CONNECTING = 2;
    public static final int DEVICE_CONNECTED = 5;
    // 当前设备已经被他人绑定
    public static final int DEVICE_BINDBYOTHER = 7;
    // 表示当前设备已经被本人绑定
    public static final int DEVICE_BINDED = 6;
    // 等待认证
    public static final int DEVICE_WAITFORAUTH = 4;
    
    public abstract AccessType getAccessType();

    public abstract String getAddress();
    
    public abstract String getCuuid();
    
    public abstract boolean isConnected();
    
    public abstract boolean isConnecting();
    
    public abstract void connectToDevice(DeviceConnectListener listen);
    
    public abstract void disconnectFromDevice();
    
    public abstract void sendData(JSONObject payload, int category, SendDataCallback cb);
    
    public abstract void sendData(JSONObject payload, int category, int timeout,
            SendDataCallback cb);
    
    public abstract void sendData(JSONObject payload, int category, String packageName, int timeout,
            SendDataCallback cb);

    public abstract void registerDeviceDataObserver(DeviceDataObserver observer,
            int category);

    public abstract void unRegisterDeviceDataObserver(DeviceDataObserver observer,
            int category);

    public abstract void registerServerDataObserver(ServerDataObserver observer);

    public abstract void registerServerDataObserver(ServerDataObserver observer, String cuuid);

    public abstract void unRegisterServerDataObserver(ServerDataObserver observer, String cuuid);
}
