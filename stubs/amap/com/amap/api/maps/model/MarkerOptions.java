// Stand-in for the AMap map SDK's MarkerOptions (the builder calls the app makes).
package com.amap.api.maps.model;

public final class MarkerOptions {
    BitmapDescriptor icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
    LatLng position;
    String title;
    String snippet;

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    /** The dot is always drawn centred on its position. */
    public MarkerOptions anchor(float u, float v) {
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    /** Frame period of animated icons: default markers have one frame. */
    public MarkerOptions period(int period) {
        return this;
    }
}
