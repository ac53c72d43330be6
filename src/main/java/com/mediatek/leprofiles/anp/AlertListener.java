package com.mediatek.leprofiles.anp;

/**
 * Receives the alerts of the category manager: new alerts (count and text) and unread counts.
 */
interface AlertListener {

    void onNewAlert(byte categoryId, byte count, String text);

    void onUnreadAlert(byte categoryId, byte count);
}
