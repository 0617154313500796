/*
 * The fields are protected so that a subclass's getFromJSON can fill them, and the abstract time
 * getters leave how start, end and total duration are formatted to each subclass. Apart from the
 * two image lists, the fields hold null, 0 or false until a subclass sets them.
 */
package com.ralrevik.patrol.datamodel;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A parking order as the server sends it. Subclasses fill the fields in getFromJSON.
 */
public abstract class OrderObject {

    protected String carTypeID;
    protected String creatortime;
    protected String creatoruserid;
    protected String customeruserid;
    protected String deviceid;
    protected String enabledmark;
    protected String endTime;
    protected String orderID;
    protected String lastmodifytime;
    protected String lastmodifyuserid;
    protected String licencePlate;
    protected String licenceplatecolor;
    protected String notes;
    protected String parkingId;
    protected String orderNumber;
    protected String parkName;
    protected String parkingstatus;
    protected String pauseDate;
    protected String startTime;
    protected String shouldMoney;
    protected String parkSpaceNumber;
    protected String truckSpaceId;
    protected boolean isDoubleFare;
    protected int score;
    protected int iStatus;
    protected float fTotalShouldMoney;
    /**
     * Both lists exist from construction, so getFromJSON can add image URLs to them without
     * creating them first.
     */
    protected List<String> enterImageURLs = new ArrayList<>();
    protected List<String> outImageURLs = new ArrayList<>();

    public abstract String getStartTime();

    public abstract String getEndTime();

    public abstract String getSumTime();

    public abstract void getFromJSON(JSONObject obj);
}
