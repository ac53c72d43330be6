package com.yunos.cloudkit.fota;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A worker thread with its own looper. mHandler posts work to it and is ready as soon as start()
 * returns.
 */
public abstract class AbstractHandlerThread extends HandlerThread {

    protected Handler mHandler;

    public AbstractHandlerThread(String name) {
        super(name);
    }

    @Override
    public synchronized void start() {
        super.start();
        mHandler = new Handler(getLooper());
    }
}
