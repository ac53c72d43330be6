package com.yunos.cloudkit.api.callback;

/**
 * Result of one message sent to a device. It carries the message category and the time-out, and
 * gets a sequence id of its own when it is created.
 */
public abstract class SendDataCallback implements ResponseCode {
    private static int sSeq = 0;

    private final int mCategory;
    private final int mTimeout;
    private final int mSeqId;

    public SendDataCallback(int category) {
        this(category, 30000);
    }

    public SendDataCallback(int category, int timeout) {
        mCategory = category;
        mTimeout = timeout;
        synchronized (SendDataCallback.class) {
            mSeqId = ++sSeq;
        }
    }

    public int getCatigory() {
        return mCategory;
    }

    public int getTimeout() {
        return mTimeout;
    }

    public int getSeqId() {
        return mSeqId;
    }

    /**
     * Ends this send with a failure before anything waits for an answer.
     */
    public void failAndRemove(int code) {
        onFail(code);
    }

    public abstract void onSuccess(String data);

    public abstract void onFail(int errCode);
}
