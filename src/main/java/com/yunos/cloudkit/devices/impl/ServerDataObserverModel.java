package com.yunos.cloudkit.devices.impl;

import com.yunos.cloudkit.devices.api.DeviceConnection;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Wraps a server-data observer with a time limit. The first data passes to the wrapped observer
 * and stops the timer; with no data within timeoutMs, onTimeout runs on the timer's thread.
 * A negative timeout arms no timer.
 */
public abstract class ServerDataObserverModel implements DeviceConnection.ServerDataObserver {

    private final DeviceConnection.ServerDataObserver mObserver;
    private Timer mTimer;

    public ServerDataObserverModel(DeviceConnection.ServerDataObserver observer, int timeoutMs) {
        mObserver = observer;
        if (timeoutMs >= 0) {
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    cancelTimer();
                    onTimeout();
                }
            }, timeoutMs);
        }
    }

    public abstract void onTimeout();

    public DeviceConnection.ServerDataObserver getObserver() {
        return mObserver;
    }

    synchronized void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void onReceiveData(String data, String cmd, String occurTime) {
        cancelTimer();
        mObserver.onReceiveData(data, cmd, occurTime);
    }
}
