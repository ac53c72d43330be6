package com.mediatek.leprofiles.anp;

/**
 * Told by a CategoryNotification when the text or the count of its category changes.
 */
interface NotificationChangeListener {

    void onContentChanged(byte categoryId, String text);

    void onChanged(byte categoryId, int unreadCount);
}
