/*
 * Represents an unpaid parking order built from a server JSON record. getFromJSON copies the
 * record into fields inherited from OrderObject, and the getters format the stored times for
 * display.
 */
package com.ralrevik.patrol.datamodel;

import com.ralrevik.utils.Tools;

import org.json.JSONObject;

public class ArrearsRecordObject extends OrderObject {

    /**
     * Parking length in seconds, read from parkinglongtime.
     */
    long duration;

    public ArrearsRecordObject(){
        super();
        // Every record made through this constructor starts with the inherited status set to 1.
        iStatus = 1;
    }

    @Override
    public String getStartTime() {

        if (startTime != null) {
            return Tools.getFormatDate(startTime);
        }
        return "";
    }

    @Override
    public String getEndTime() {

        if (endTime != null){
            return Tools.getFormatDate(endTime);
        }
        return "";
    }

    @Override
    public String getSumTime() {
        // Seconds are scaled to milliseconds before formatting, so 90 becomes 90000.
        return Tools.timeFormat2(duration * 1000L);
    }

    @Override
    public void getFromJSON(JSONObject obj) {

        carTypeID = obj.optString("cartype", "0");
        creatortime = obj.optString("creatortime");
        creatoruserid = obj.optString("creatoruserid");
        customeruserid = obj.optString("customeruserid");
        deviceid = obj.optString("deviceid", "0");
        enabledmark = obj.optString("enabledmark", "1");
        endTime = obj.optString("endtime");
        orderID = obj.optString("id");
        isDoubleFare = obj.optInt("isdoublecharge", 0) == 1;
        lastmodifytime = obj.optString("lastmodifytime");
        lastmodifyuserid = obj.optString("lastmodifyuserid");
        licencePlate = obj.optString("licenceplate", "");
        licenceplatecolor = obj.optString("licenceplatecolor");
        // optInt gives 0 when the key is missing or not a number.
        duration = obj.optInt("parkinglongtime", 0);
        notes = obj.optString("notes");
        parkingId = obj.optString("parkingid", "");
        orderNumber = obj.optString("parkingorderserialnum");
        parkName = obj.optString("parkName");
        parkingstatus = obj.optString("parkingstatus", "0");
        pauseDate = obj.optString("pausetime");
        // A missing or zero pre value is stored as 100.
        score = obj.optInt("pre");
        score = score == 0 ? 100 : score;
        startTime = obj.optString("starttime");
        shouldMoney = obj.optString("receivables", "0");
        // fTotalShouldMoney is the numeric form of receivables, which defaults to "0".
        fTotalShouldMoney = Tools.numStringToFloat(shouldMoney);
        parkSpaceNumber = obj.optString("truckName");
        truckSpaceId = obj.optString("truckspaceid");

        // Splitting on commas and skipping empty pieces turns "a,,b" into a and b, and turns an
        // empty field into nothing. URLs are appended, so a second call adds to the lists left by
        // the first.
        String[] imageURLs = obj.optString("inurl").split(",");

        if (imageURLs != null){

            for (String anImageURLs : imageURLs) {
                if (anImageURLs.length()>0) {
                    enterImageURLs.add(anImageURLs);
                }
            }

        }

        imageURLs = obj.optString("outurl").split(",");

        if (imageURLs != null){

            for (String anImageURLs : imageURLs) {
                if (anImageURLs.length()>0) {
                    outImageURLs.add(anImageURLs);
                }
            }

        }

    }

    @Override
    public String toString() {
        return super.toString();
    }
}
