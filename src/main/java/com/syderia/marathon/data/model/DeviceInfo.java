package com.syderia.marathon.data.model;

import java.util.Date;

/**
 * Entity of the hidden tools' table DEVICE_INFO: a watch's IMEI, its SIM's ICCID and phone number,
 * and when it was recorded.
 */
public class DeviceInfo {
    private Long id;
    private String imei;
    private String iccid;
    private String phone_number;
    private Date time;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getIccid() {
        return iccid;
    }

    public void setIccid(String iccid) {
        this.iccid = iccid;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }
}
