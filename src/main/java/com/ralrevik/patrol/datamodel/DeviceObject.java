/*
 * A device starts empty and not ready. getFromJSON copies each field as a string from a server
 * object and marks the device ready. The getters return the copied values, or null for a device
 * that was never filled.
 */
package com.ralrevik.patrol.datamodel;

import org.json.JSONObject;

/**
 * The detector device of one park space, as getDeviceMessage returns it.
 */
public class DeviceObject {

    /**
     * The fields are package-private, so classes in this package can read or set them directly.
     */
    String imei;
    String parkSpaceNumber;
    String versionNumber;
    String phoneCardNumber;
    String operator;
    String reportLogTime;
    String deviceEnergy;
    String deviceSignal;
    String deviceStatus;
    String onlineState;
    String heart;
    boolean isReady;

    /**
     * A null object leaves the device as it was, still not ready if it never was.
     */
    public void getFromJSON(JSONObject obj) {
        if (obj == null) return;
        // optString gives "" for an absent key, so after a parse no field is null, though it may
        // be empty.
        imei = obj.optString("imei");
        parkSpaceNumber = obj.optString("parkSpaceNumber");
        versionNumber = obj.optString("versionNumber");
        phoneCardNumber = obj.optString("phoneCardNumber");
        operator = obj.optString("operator");
        reportLogTime = obj.optString("reportLogTime");
        deviceEnergy = obj.optString("deviceEnergy");
        deviceSignal = obj.optString("deviceSignal");
        deviceStatus = obj.optString("deviceStatus");
        onlineState = obj.optString("onlineState");
        heart = obj.optString("heart");
        // The flag is set after every field is copied, so isReady means one whole object was read.
        isReady = true;
    }

    public boolean isReady() {
        return isReady;
    }

    public String getImei() {
        return imei;
    }

    public String getParkSpaceNumber() {
        return parkSpaceNumber;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public String getPhoneCardNumber() {
        return phoneCardNumber;
    }

    public String getOperator() {
        return operator;
    }

    public String getReportLogTime() {
        return reportLogTime;
    }

    public String getDeviceEnergy() {
        return deviceEnergy;
    }

    public String getDeviceSignal() {
        return deviceSignal;
    }

    public String getDeviceStatus() {
        return deviceStatus;
    }

    public String getOnlineState() {
        return onlineState;
    }

    public String getHeart() {
        return heart;
    }
}
