/*
 * Holds one category's alert texts keyed by alert type, a single count, and the detectors whose
 * detection release stops.
 */
package com.mediatek.leprofiles.anp;

import android.util.SparseArray;

import java.util.ArrayList;

/**
 * One alert category: its detectors, its count and the text of each alert type.
 */
class AlertCategory {

    private final ArrayList<CategoryNotification> notifications = new ArrayList<CategoryNotification>();

    private final SparseArray<String> contents = new SparseArray<String>();

    private int count = 0;

    void setContent(int alertType, String text) {
        contents.put(alertType, text);
    }

    void setCount(int count) {
        this.count = count;
    }

    /**
     * Returns the one stored count whatever alertType is passed.
     */
    int getAlertCount(int alertType) {
        return count;
    }

    String getContentText(int alertType) {
        return contents.get(alertType);
    }

    void addNotification(CategoryNotification notification) {
        notifications.add(notification);
    }

    /**
     * Stops each detector and then empties the list, so a second release finds nothing to stop.
     */
    void release() {
        for (CategoryNotification notification : notifications) {
            notification.stopDetection();
        }
        notifications.clear();
    }
}
