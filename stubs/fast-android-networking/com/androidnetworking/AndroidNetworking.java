// Stand-in for the Fast Android Networking library (not served by any registry): keeps the default OkHttp client.
package com.androidnetworking;

import android.content.Context;

import okhttp3.OkHttpClient;

public class AndroidNetworking {
    private static OkHttpClient sClient;

    public static void initialize(Context context, OkHttpClient okHttpClient) {
        sClient = okHttpClient;
    }

    /** The client given to initialize, or a plain one when nothing was given. */
    public static synchronized OkHttpClient getClient() {
        if (sClient == null) sClient = new OkHttpClient();
        return sClient;
    }
}
