package com.yunos.cloudkit.devices.impl;

import android.os.Handler;

import com.yunos.cloudkit.devices.api.DeviceConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What every connection shares: the device, its bind state and the observers. Server data comes
 * in by command name ("idc.sms.pushPhone", ...) and goes to the observers registered under that
 * name and to those registered for all commands, as (data, cmd, occurTime).
 */
public abstract class DeviceConnectionImplBase extends DeviceConnection {

    protected DeviceImpl mDevice;
    // 6 bound by this account, 7 bound by another
    protected int mBindState = DEVICE_UNCONNECT;
    protected Handler mDeviceConnectHandler = null;
    protected DataDispatch mDataDispatch = new DataDispatch();

    // the key null holds the observers of every command
    private final Map<String, List<ServerDataObserver>> mServerObservers = new HashMap<String, List<ServerDataObserver>>();

    public DeviceConnectionImplBase(DeviceImpl device) {
        mDevice = device;
    }

    public abstract boolean isBinded();

    public abstract boolean deviceBindedByOther();

    public abstract void getDeviceInfoFromServer();

    public abstract void onReceiveSvrData(String cmd, String content, String occurTime);

    // Nothing registers device-data observers and no device data is dispatched to them.
    @Override
    public void registerDeviceDataObserver(DeviceDataObserver observer, int category) {
    }

    @Override
    public void unRegisterDeviceDataObserver(DeviceDataObserver observer, int category) {
    }

    @Override
    public void registerServerDataObserver(ServerDataObserver observer) {
        registerServerDataObserver(observer, null);
    }

    @Override
    public synchronized void registerServerDataObserver(ServerDataObserver observer, String cmd) {
        List<ServerDataObserver> list = mServerObservers.get(cmd);
        if (list == null) {
            list = new ArrayList<ServerDataObserver>();
            mServerObservers.put(cmd, list);
        }
        list.add(observer);
    }

    /**
     * Removes the observer and every ServerDataObserverModel that wraps it, stopping their timers.
     */
    @Override
    public synchronized void unRegisterServerDataObserver(ServerDataObserver observer, String cmd) {
        List<ServerDataObserver> list = mServerObservers.get(cmd);
        if (list == null) {
            return;
        }
        for (int i = list.size() - 1; i >= 0; i--) {
            ServerDataObserver item = list.get(i);
            boolean wraps = item instanceof ServerDataObserverModel
                    && ((ServerDataObserverModel) item).getObserver() == observer;
            if (item == observer || wraps) {
                list.remove(i);
                if (item instanceof ServerDataObserverModel) {
                    ((ServerDataObserverModel) item).cancelTimer();
                }
            }
        }
    }

    private synchronized List<ServerDataObserver> observersOf(String cmd) {
        List<ServerDataObserver> found = new ArrayList<ServerDataObserver>();
        if (mServerObservers.get(cmd) != null) {
            found.addAll(mServerObservers.get(cmd));
        }
        if (cmd != null && mServerObservers.get(null) != null) {
            found.addAll(mServerObservers.get(null));
        }
        return found;
    }

    protected class DataDispatch {
        public void dispatch(String data, String cmd, String occurTime) {
            for (ServerDataObserver observer : observersOf(cmd)) {
                observer.onReceiveData(data, cmd, occurTime);
            }
        }
    }
}
