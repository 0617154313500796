// Stand-in for the AMap map SDK's TranslateAnimation: a marker move toward a position (not played).
package com.amap.api.maps.model.animation;

import com.amap.api.maps.model.LatLng;

public final class TranslateAnimation extends Animation {

    public TranslateAnimation(LatLng target) {
    }
}
