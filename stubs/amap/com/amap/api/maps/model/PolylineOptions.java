// Stand-in for the AMap map SDK's PolylineOptions: the points and look of one line.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();
    private boolean dotted;
    private int color = 0xFF000000;
    private float width = 10;

    public PolylineOptions addAll(Iterable<LatLng> latLngs) {
        for (LatLng latLng : latLngs) {
            points.add(latLng);
        }
        return this;
    }

    public PolylineOptions setDottedLine(boolean dotted) {
        this.dotted = dotted;
        return this;
    }

    /** Square or round dashes look alike in the stand-in. */
    public PolylineOptions setDottedLineType(int type) {
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public boolean isDottedLine() {
        return dotted;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }
}
