package com.syderia.marathon.model.apimodel;

/**
 * Reply of /account/get-phone: the phone number of a watch's SIM card.
 */
public class PhoneInfo {
    private String phone;

    public String getPhone() {
        return phone;
    }
}
