// Stand-in for the AMap map SDK's Projection: Web Mercator, 256 px tiles, the camera target at
// the centre of the view. fromScreenLocation is the exact inverse of the unrounded mapping.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.LatLng;

public final class Projection {
    private final double worldPx;
    private final double originX;
    private final double originY;

    Projection(LatLng target, float zoom, int width, int height) {
        worldPx = 256 * Math.pow(2, zoom);
        originX = mercX(target.longitude) - width / 2.0;
        originY = mercY(target.latitude) - height / 2.0;
    }

    public Point toScreenLocation(LatLng latLng) {
        return new Point((int) Math.round(mercX(latLng.longitude) - originX),
                (int) Math.round(mercY(latLng.latitude) - originY));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = (point.x + originX) / worldPx;
        double y = (point.y + originY) / worldPx;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(lat, x * 360 - 180);
    }

    private double mercX(double lng) {
        return (lng + 180) / 360 * worldPx;
    }

    private double mercY(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * worldPx;
    }
}
