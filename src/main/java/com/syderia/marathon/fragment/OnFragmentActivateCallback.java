package com.syderia.marathon.fragment;

/**
 * onActivating receives sn, imei and Iccid. cancelActivateSim takes no arguments.
 */
public interface OnFragmentActivateCallback {
    void cancelActivateSim();

    void onActivating(String sn, String imei, String Iccid);

}
