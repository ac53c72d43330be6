package com.syderia.marathon.fragment;

/**
 * onActivating receives the name, ID card number and address. cancelActivateSim takes no arguments.
 */
public interface OnFragmentActivateCallback {
    void cancelActivateSim();

    void onActivating(String name, String idNumber, String address);

}
