// Stand-in for the AMap map SDK's TranslateAnimation: a marker move toward a position.
package com.amap.api.maps.model.animation;

import com.amap.api.maps.model.LatLng;

public final class TranslateAnimation extends Animation {
    private final LatLng target;

    public TranslateAnimation(LatLng target) {
        this.target = target;
    }

    public LatLng getTarget() {
        return target;
    }
}
