/*
 * One trail point, read from a JSON object in the constructor and unchanged after it.
 */
package com.ralrevik.patrol.datamodel;

import org.json.JSONObject;

/**
 * One point of a member's trail, as getTrack returns it.
 */
public final class TrailObject {

    double latitude;
    double longitude;
    String address;
    String time;

    public TrailObject(JSONObject obj) {
        // A missing or non-numeric coordinate reads as 0, and a missing address or time as "". The
        // object passed in must not be null.
        latitude = obj.optDouble("latitude", 0);
        longitude = obj.optDouble("longitude", 0);
        address = obj.optString("address");
        time = obj.optString("time");
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }

    public String getTime() {
        return time;
    }
}
