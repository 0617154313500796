// Stand-in for the AMap map SDK's Marker: a placed MarkerOptions; animations are not played.
package com.amap.api.maps.model;

import com.amap.api.maps.model.animation.Animation;

import java.util.function.Consumer;

public final class Marker {
    private final MarkerOptions options;
    private final Consumer<Marker> infoWindow;

    /** Built by AMap.addMarker; infoWindow opens this marker's info window on the map. */
    public Marker(MarkerOptions options, Consumer<Marker> infoWindow) {
        this.options = options;
        this.infoWindow = infoWindow;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public BitmapDescriptor getIcon() {
        return options.icon;
    }

    public void showInfoWindow() {
        infoWindow.accept(this);
    }

    /** Animations are not played by the stand-in. */
    public void setAnimation(Animation animation) {
    }

    public void startAnimation() {
    }
}
