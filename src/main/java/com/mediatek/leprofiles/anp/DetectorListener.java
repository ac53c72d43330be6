/*
 * Forwards change events from a notification to the owning category manager. Content changes
 * update the stored text, and count changes update the unread count and then request a new alert
 * followed by an unread alert for that category.
 */
package com.mediatek.leprofiles.anp;

import android.util.Log;

class DetectorListener implements NotificationChangeListener {

    final BluetoothAnsCategoryManager categoryManager;

    DetectorListener(BluetoothAnsCategoryManager ansCategoryManager) {

        categoryManager = ansCategoryManager;
    }

    @Override
    public void onContentChanged(byte receivedCategoryId, String clientCharacStr) {

        categoryManager.updateContent(receivedCategoryId, clientCharacStr);
    }

    @Override
    public void onChanged(byte receivedCategoryId, int receivedUnreadCount) {
        Log.d("[BluetoothAns]BluetoothAnsCategoryManager", "mDetectorListener.onChanged(), " + receivedCategoryId + ", " + receivedUnreadCount);
        categoryManager.updateCount(receivedCategoryId, receivedUnreadCount);

        // Both calls still go through the provider's per-type enable check, so either, both or
        // neither alert may be sent.
        categoryManager.alertImmediately(receivedCategoryId, 1);
        categoryManager.alertImmediately(receivedCategoryId, 2);
    }
}
