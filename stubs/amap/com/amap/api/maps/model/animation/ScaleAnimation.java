// Stand-in for the AMap map SDK's ScaleAnimation: marker scale from/to on x and y (not played).
package com.amap.api.maps.model.animation;

public final class ScaleAnimation extends Animation {

    public ScaleAnimation(float fromX, float toX, float fromY, float toY) {
    }
}
