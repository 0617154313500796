// Stand-in for the AMap map SDK's MapView: a plain View that draws the AMap's polylines and
// markers (dots in the marker hue) and the open info window on a light background; a tap on
// a dot is a marker click. Camera and marker state lives in AMap.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.PolylineOptions;

public class MapView extends View {
    private final AMap map = new AMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextSize(12 * density);
    }

    public AMap getMap() {
        return map;
    }

    /** The camera is not kept across a restore. */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onResume() {
        invalidate();
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.setOnMarkerClickListener(null);
        map.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xF2, 0xEF, 0xE9));
        if (!MapsInitializer.consented()) {
            return;
        }
        Projection projection = map.getProjection();
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (PolylineOptions line : map.getPolylines()) {
            Path path = new Path();
            for (LatLng latLng : line.getPoints()) {
                Point p = projection.toScreenLocation(latLng);
                if (path.isEmpty()) {
                    path.moveTo(p.x, p.y);
                } else {
                    path.lineTo(p.x, p.y);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            paint.setPathEffect(line.isDottedLine()
                    ? new DashPathEffect(new float[] {line.getWidth() * 2, line.getWidth() * 2}, 0) : null);
            canvas.drawPath(path, paint);
        }
        paint.setPathEffect(null);
        float radius = 8 * density;
        for (Marker marker : map.getMarkers()) {
            Point p = projection.toScreenLocation(marker.getPosition());
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(marker.getIcon().getColor());
            canvas.drawCircle(p.x, p.y, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(p.x, p.y, radius, paint);
        }
        Marker info = map.infoWindowMarker;
        if (info != null) {
            Point p = projection.toScreenLocation(info.getPosition());
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.DKGRAY);
            float y = p.y - radius - 4 * density;
            if (info.getSnippet() != null) {
                canvas.drawText(info.getSnippet(), p.x + radius, y, paint);
                y -= paint.getTextSize() * 1.2f;
            }
            if (info.getTitle() != null) {
                canvas.drawText(info.getTitle(), p.x + radius, y, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Drags and pinches do nothing here, unlike the AMap view, which pans and zooms the camera
        // by gesture; only the lift of a touch counts, as a tap on the nearest dot within 16 dp.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        Projection projection = map.getProjection();
        Marker hit = null;
        double best = 16 * density;
        for (Marker marker : map.getMarkers()) {
            Point p = projection.toScreenLocation(marker.getPosition());
            double d = Math.hypot(p.x - event.getX(), p.y - event.getY());
            if (d <= best) {
                best = d;
                hit = marker;
            }
        }
        if (hit != null) {
            map.clickMarker(hit);
        }
        return performClick();
    }
}
