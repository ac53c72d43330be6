package com.mediatek.leprofiles.anp;

/**
 * Tells the category manager which categories exist and which alerts the watch has enabled.
 */
interface AlertCategoryProvider {

    boolean isAlertEnabled(byte categoryId, int alertType);

    byte[] getCategoryIds();
}
