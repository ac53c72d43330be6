package com.syderia.marathon.utils;

public class Const {
    /**
     * Key of the watch's property in the cloud that holds {"sn","imei",PHONENUM_KEY,ICCID_KEY}.
     */
    public static final String DEVICE_INFO_KEY = "marathon_device_info";
    public static final String PHONENUM_KEY = "phone_num";
    public static final String ICCID_KEY = "iccid";
}
