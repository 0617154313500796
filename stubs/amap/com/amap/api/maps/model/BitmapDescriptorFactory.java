// Stand-in for the AMap map SDK's BitmapDescriptorFactory: default markers by hue (0-360).
package com.amap.api.maps.model;

public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(((hue % 360) + 360) % 360);
    }
}
