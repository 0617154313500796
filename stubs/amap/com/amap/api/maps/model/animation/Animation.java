// Stand-in for the AMap map SDK's marker Animation base: the map stand-in does not play animations.
package com.amap.api.maps.model.animation;

import android.view.animation.Interpolator;

public abstract class Animation {

    public void setInterpolator(Interpolator interpolator) {
    }

    public void setDuration(long duration) {
    }
}
