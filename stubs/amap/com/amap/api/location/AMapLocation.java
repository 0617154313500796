// Stand-in for the AMap location SDK's AMapLocation: an Android fix. The stand-in only ever
// makes one from a real fix, so the error code is always 0 (success).
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    public AMapLocation(Location location) {
        super(location);
    }

    public int getErrorCode() {
        return 0;
    }

    @Override
    public String toString() {
        return "AMapLocation{errorCode=" + getErrorCode() + ", " + super.toString() + "}";
    }
}
