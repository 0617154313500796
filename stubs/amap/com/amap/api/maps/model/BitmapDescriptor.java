// Stand-in for the AMap map SDK's BitmapDescriptor: a default marker of one hue, drawn as a dot.
package com.amap.api.maps.model;

import android.graphics.Color;

public final class BitmapDescriptor {
    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    public float getHue() {
        return hue;
    }

    public int getColor() {
        return Color.HSVToColor(new float[] {hue, 1f, 1f});
    }
}
