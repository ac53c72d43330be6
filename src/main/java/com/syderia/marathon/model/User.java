package com.syderia.marathon.model;

import com.yunos.cloudkit.account.api.AccountManager;

/**
 * The signed-in user and the watch's sn and IMEI as the app knows them.
 */
public class User {
    private String sn;
    private String imei;

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    /**
     * The signed-in account's id, which is the user_id of the app's server.
     */
    public String getUserId() {
        return AccountManager.instance().getUserId();
    }
}
