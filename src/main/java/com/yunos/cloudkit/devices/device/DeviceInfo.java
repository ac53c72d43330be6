package com.yunos.cloudkit.devices.device;

import com.yunos.cloudkit.tools.CommonUtils;

/**
 * What the SDK knows of one device: its model and OS from the device-info record, and the cuuid,
 * package, token and radio ids that come with its registration.
 */
public class DeviceInfo {
    private String mType;
    private String mManufacturer;
    private String mModel;
    private String mInternalName;
    private String mVersion;
    private String mInternalVersion;
    private String mDetail;

    private String mCuuid;
    private String mPackageName;
    private String mDeviceToken;
    private String mImei;
    private String mMac;
    private String mPhoneNumber;

    public DeviceInfo(String type, String manufacturer, String name, String model, String internalName,
            String osType, String version, String internalVersion, String detail) {
        mType = type;
        mManufacturer = manufacturer;
        mModel = model;
        mInternalName = internalName;
        mVersion = version;
        mInternalVersion = internalVersion;
        mDetail = detail;
    }

    public void SetExInfo(String cuuid, String packageName, String deviceToken, String imei, String mac,
            String phoneNumber) {
        mCuuid = cuuid;
        mPackageName = packageName;
        mDeviceToken = deviceToken;
        mImei = imei;
        mMac = mac;
        mPhoneNumber = phoneNumber;
    }

    public String getCuuid() {
        return mCuuid;
    }

    public String getType() {
        return mType;
    }

    public String getManufacturer() {
        return mManufacturer;
    }

    public String getModel() {
        return mModel;
    }

    /**
     * The product model, the record's "deviceModel" (the same as getModel()).
     */
    public String getDeviceModel() {
        return mModel;
    }

    /**
     * The inner (factory) model name, the record's "deviceInnerModel".
     */
    public String getInternalName() {
        return mInternalName;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public String getInternalVersion() {
        return mInternalVersion;
    }

    public String getDeviceToken() {
        return mDeviceToken;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getImei() {
        return mImei;
    }

    public String getMac() {
        return mMac;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public String getDetail() {
        return mDetail;
    }

    public void setDetail(String detail) {
        mDetail = detail;
    }

    /**
     * The device record as JSON, with the keys of the cloud's device records.
     */
    @Override
    public String toString() {
        return CommonUtils.packDeviceInfo(this);
    }
}
