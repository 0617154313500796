package com.ralrevik.utils;

import android.Manifest;

import com.ralrevik.AppBase;
import com.ralrevik.BuildConfig;
import com.ralrevik.patrol.stuff.ClockInUtils;

import java.util.Arrays;

public class Constants {

    /**
     * The patrol API root: the "TestServer" setting when one is stored, else the built-in domain,
     * then "/" and the patrol branch. LoginActivity cuts at the last "/" to show the server.
     */
    public static String BASE_URL_PATROL() {
        return AppBase.getInstance().getAppDatabase().getString("TestServer", BuildConfig.BASE_DOMAIN)
                + "/" + BuildConfig.PATROL_BRANCH;
    }

    /** What LoginActivity asks for: the location permissions plus the camera. */
    public static final String[] ALL_PERMISSIONS;

    static {
        String[] all = Arrays.copyOf(ClockInUtils.NEED_PERMISSIONS, ClockInUtils.NEED_PERMISSIONS.length + 1);
        all[all.length - 1] = Manifest.permission.CAMERA;
        ALL_PERMISSIONS = all;
    }
}
