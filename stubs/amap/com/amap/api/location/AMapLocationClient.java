// Stand-in for the AMap location SDK's AMapLocationClient: fixes come from Android's
// LocationManager (GPS and/or network provider by the option's mode), delivered on the main
// looper; each becomes the newest AMapLocation and goes to the listener.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

public class AMapLocationClient {
    private static volatile boolean privacyShown;
    private static volatile boolean privacyAgreed;

    private final LocationManager locationManager;
    private final LocationListener systemListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }
    };
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private volatile AMapLocation newest;

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        privacyShown = isContains && isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgreed = isAgree;
    }

    /** Refused, as by the real client, until the privacy notice was shown and agreed to. */
    public AMapLocationClient(Context context) throws Exception {
        if (!privacyShown || !privacyAgreed) {
            throw new Exception("privacy not agreed");
        }
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        Location last = null;
        for (String provider : providers()) {
            // A missing permission or provider is passed over here with no callback, unlike the
            // AMap client, which hands the listener a location whose error code is not 0.
            try {
                locationManager.requestLocationUpdates(provider, option.getInterval(), 0f,
                        systemListener, Looper.getMainLooper());
                Location fix = locationManager.getLastKnownLocation(provider);
                if (fix != null && (last == null || fix.getTime() > last.getTime())) {
                    last = fix;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // No permission, or no such provider on this device: the other one may still work.
            }
        }
        if (last != null && (newest == null || last.getTime() > newest.getTime())) {
            deliver(last);
        }
    }

    public void stopLocation() {
        locationManager.removeUpdates(systemListener);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    public AMapLocation getLastKnownLocation() {
        return newest;
    }

    private String[] providers() {
        switch (option.getLocationMode()) {
            case Device_Sensors:
                return new String[] {LocationManager.GPS_PROVIDER};
            case Battery_Saving:
                return new String[] {LocationManager.NETWORK_PROVIDER};
            default:
                return new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        }
    }

    private void deliver(Location location) {
        newest = new AMapLocation(location);
        if (option.isOnceLocation()) {
            stopLocation();
        }
        if (listener != null) {
            listener.onLocationChanged(newest);
        }
    }
}
