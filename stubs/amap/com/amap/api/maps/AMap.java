// Stand-in for the AMap map SDK's AMap controller: keeps markers, lines and the camera that
// MapView draws; tests read them through getMarkers, getPolylines and getCameraPosition.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private static final float MIN_ZOOM = 3;

    private final MapView view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 10;
    private float maxZoom = 20;
    private OnMarkerClickListener markerClickListener;
    Marker infoWindowMarker;

    AMap(MapView view) {
        this.view = view;
    }

    public void setMaxZoomLevel(float zoomLevel) {
        maxZoom = Math.max(MIN_ZOOM, zoomLevel);
        moveCamera(CameraUpdateFactory.zoomTo(zoom));
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        if (update.zoom != null) {
            zoom = Math.max(MIN_ZOOM, Math.min(maxZoom, update.zoom));
        }
        view.invalidate();
    }

    /** Moves at once: the stand-in does not animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public Projection getProjection() {
        return new Projection(target, zoom, view.getWidth(), view.getHeight());
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this::showInfoWindow);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
        view.invalidate();
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        infoWindowMarker = null;
        view.invalidate();
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public List<PolylineOptions> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    /** One info window at a time, as on the real map: the marker asked last. */
    private void showInfoWindow(Marker marker) {
        infoWindowMarker = markers.contains(marker) ? marker : null;
        view.invalidate();
    }

    /** A tap on a marker: the listener first; unless it consumes the tap, the info window opens. */
    void clickMarker(Marker marker) {
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            marker.showInfoWindow();
        }
    }
}
