// Stand-in for the AMap map SDK's MapsInitializer: keeps the privacy consent the app gives;
// MapView draws its content only once both flags are set.
package com.amap.api.maps;

import android.content.Context;

public final class MapsInitializer {
    private static volatile boolean shown;
    private static volatile boolean agreed;

    private MapsInitializer() {
    }

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        shown = isContains && isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        agreed = isAgree;
    }

    static boolean consented() {
        return shown && agreed;
    }
}
