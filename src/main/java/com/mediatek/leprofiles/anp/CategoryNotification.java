/*
 * Registers itself for phone-state broadcasts between startDetection and stopDetection. It walks
 * each broadcast through the ringing, off-hook and idle states, keeping the ringing number until
 * the call is answered or ends. Reports go to the listener with the text first, then the count.
 */
package com.mediatek.leprofiles.anp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

/**
 * Detects the phone's call events for one alert category from its call-state broadcasts:
 * 3 (incoming call: count 1 and the caller's number when it rings) or 4 (missed call: the calls
 * that rang and ended unanswered since detection started, and the last caller's number).
 */
class CategoryNotification extends BroadcastReceiver {

    static final byte CATEGORY_INCOMING_CALL = 3;
    static final byte CATEGORY_MISSED_CALL = 4;

    private final Context context;
    private final byte categoryId;
    private NotificationChangeListener listener;

    /**
     * Set only from ringing until the next off-hook or idle state; null means no unanswered ring
     * is pending.
     */
    private String ringingNumber = null;
    /**
     * Grows for the detector's whole lifetime with no reset; only the missed-call category raises
     * it.
     */
    private int missedCalls = 0;

    CategoryNotification(Context context, byte categoryId) {
        this.context = context;
        this.categoryId = categoryId;
    }

    byte getCategoryId() {
        return categoryId;
    }

    void setListener(NotificationChangeListener listener) {
        this.listener = listener;
    }

    void startDetection() {
        // Each start needs one matching stopDetection; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        context.registerReceiver(this, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    }

    void stopDetection() {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // A missing number is kept as an empty string, so the idle check still sees a pending
            // ring.
            ringingNumber = number == null ? "" : number;
            if (categoryId == CATEGORY_INCOMING_CALL) {
                report(1, ringingNumber);
            }
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            // Answering clears the ring, so hanging up later does not count as a missed call.
            ringingNumber = null;
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            if (ringingNumber != null && categoryId == CATEGORY_MISSED_CALL) {
                // Example: ringing followed by idle with no off-hook raises missedCalls from 0 to
                // 1 and reports 1 with that number.
                report(++missedCalls, ringingNumber);
            }
            ringingNumber = null;
        }
    }

    private void report(int count, String text) {
        // With no listener, state still changes and missedCalls still grows, but nothing is
        // reported.
        if (listener != null) {
            listener.onContentChanged(categoryId, text);
            listener.onChanged(categoryId, count);
        }
    }
}
