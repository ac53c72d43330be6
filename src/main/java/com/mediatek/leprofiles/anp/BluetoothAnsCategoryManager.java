/*
 * Groups alert notifications by category id and turns their changes into new-alert and
 * unread-alert callbacks. addNotifications files each CategoryNotification under its category,
 * starts its detection and attaches a shared DetectorListener. That listener pushes content and
 * count changes back through updateContent and updateCount and then calls alertImmediately.
 * alertImmediately and alertCategory send alerts only for category and type pairs the provider
 * enables, reading count and text from the stored AlertCategory. release empties the map, so
 * updates and alerts do nothing until notifications are added again.
 */
package com.mediatek.leprofiles.anp;

import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 * Manages alert categories and the notifications belonging to them.
 */
class BluetoothAnsCategoryManager {

    private static final String TAG = "[BluetoothAns]BluetoothAnsCategoryManager";

    private static final boolean DEBUG = true;

    public static final int ACTION_ID_1001 = 1001;
    public static final int ACTION_ID_1002 = 1002;
    public static final int ACTION_ID_1003 = 1003;
    public static final int ACTION_ID_1004 = 1004;

    private AlertCategoryProvider provider;
    private AlertListener alertListener;

    private static final boolean VERBOSE = true;

    /**
     * One listener instance is shared by every notification added here, and it calls back into
     * this manager.
     */
    private final NotificationChangeListener detectorListener = new DetectorListener(this);

    /**
     * Keys are category ids widened from byte to int with the sign kept, so an id such as -1 maps
     * to key -1.
     */
    private SparseArray<AlertCategory> categories = new SparseArray<AlertCategory>();

    public BluetoothAnsCategoryManager(AlertCategoryProvider provider, AlertListener alertListener) {

        this.provider = provider;
        this.alertListener = alertListener;
    }

    /**
     * The text is stored under alert type 1, the value alertImmediately routes to onNewAlert.
     * Unknown category ids are ignored and no category is created.
     */
    void updateContent(byte categoryId, String clientCharString) {

        if (categories != null) {

            AlertCategory category = categories.get(categoryId);
            if (category != null) {

                category.setContent(1, clientCharString);
            }
        }
    }

    /**
     * Unknown category ids are ignored; only addNotifications creates categories.
     */
    final void updateCount(byte categoryId, int unreadCount) {

        if (categories != null) {

            AlertCategory category = categories.get(categoryId);
            if (category != null) {

                category.setCount(unreadCount);
            }
        }
    }

    public void alertImmediately(byte categoryId, int alertType) {

        Log.d(TAG, "alertImmediately() categoryId = " + categoryId + ", type = " + alertType);

        // Nothing is sent when the provider disables this category and type, even if the category
        // exists.
        if (provider.isAlertEnabled(categoryId, alertType)) {

            if (categories != null) {

                AlertCategory category = categories.get(categoryId);
                int alertCount = 0;
                String contentText = null;

                if (category != null) {

                    alertCount = category.getAlertCount(alertType);
                    contentText = category.getContentText(alertType);
                }

                if (category != null) {

                    Log.d(TAG, "alertImmediately() , alertCount:" + alertCount
                            + ", contentText:" + contentText);
                    Log.d(TAG, "alertImmediately() , categoryId = " + categoryId
                            + ", type = " + alertType);
                    if (alertListener != null) {
                        switch (alertType) {
                        case 1:
                            Log.d(TAG, "alertImmediately() NEW");
                            // The count is cast to byte, so counts above 127 wrap; for example 300
                            // becomes 44.
                            alertListener.onNewAlert(categoryId, (byte) alertCount, contentText);

                            break;
                        case 2:
                            Log.d(TAG, "alertImmediately() UNREAD");
                            alertListener.onUnreadAlert(categoryId, (byte) alertCount);

                            break;
                        // Types other than 1 and 2 pass every check but send nothing.
                        default:

                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Each category is released before the map is cleared. The empty map can still be filled again
     * by later addNotifications calls.
     */
    public void release() {

        if (categories != null) {

            int size = categories.size();
            for (int i = 0; i < size; i++) {

                AlertCategory category = categories.valueAt(i);
                category.release();
            }

            categories.clear();
        }
    }

    public void alertCategory(byte categoryId, int alertType) {

        byte[] categoryIds;

        // -1 selects every category
        if (categoryId == -1) {

            // Ids come from the provider, not from the categories map, so ids with no stored
            // category send nothing inside alertImmediately.
            categoryIds = provider.getCategoryIds();

            for (byte id : categoryIds) {

                alertImmediately(id, alertType);
            }
        } else {

            alertImmediately(categoryId, alertType);
        }
    }

    /**
     * Elements are cast to CategoryNotification, so any other element type throws
     * ClassCastException partway through, with earlier items already added and detecting.
     */
    public void addNotifications(ArrayList notificationList) {

        if (notificationList != null) {

            if (categories != null) {

                byte categoryId = 0;

                for (Object object : notificationList) {

                    CategoryNotification notification = (CategoryNotification) object;
                    categoryId = notification.getCategoryId();
                    AlertCategory category = categories.get(categoryId);

                    // The first notification for an id creates its category; later ones with the
                    // same id join that category.
                    if (category == null) {

                        AlertCategory newCategory = new AlertCategory();
                        newCategory.addNotification(notification);
                        categories.put(categoryId, newCategory);
                    } else {

                        category.addNotification(notification);
                    }

                    notification.startDetection();

                    // Add listener to Notification
                    notification.setListener(detectorListener);
                }
            }
        }
    }
}
