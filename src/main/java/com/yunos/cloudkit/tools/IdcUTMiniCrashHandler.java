package com.yunos.cloudkit.tools;

/**
 * Reports an uncaught exception as the UT event "ck_crash", then hands it to the handler that was
 * installed before.
 */
public class IdcUTMiniCrashHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler mPrevious;

    public void turnOn() {
        mPrevious = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        CKLOG.Error("IdcUTMiniCrashHandler", "crash in " + thread.getName() + ": " + ex);
        UTMini.sendUTData("ck_crash", -1, String.valueOf(ex));
        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, ex);
        }
    }
}
