/*
 * Static helpers the app's screens share: debug logging, info dialogs and toasts, a connectivity
 * check, time and number formatting, plate validation and photo downscaling. None of them holds
 * state. The UI helpers return quietly on a null context, and the parsing helpers give back a
 * fallback value instead of throwing.
 */
package com.ralrevik.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.ralrevik.R;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class Tools {

    /** Longest side, in pixels, a compressed photo keeps at most (roughly). */
    private static final int MAX_IMAGE_SIDE = 1280;

    /**
     * Province abbreviation, issuing letter, then 5 or 6 letters/digits without I and O; the last
     * may instead be 挂, 学, 警, 港 or 澳.
     */
    private static final Pattern PLATE_PATTERN = Pattern.compile(
            "^[京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼][A-Z][A-HJ-NP-Z0-9]{4,5}[A-HJ-NP-Z0-9挂学警港澳]$");

    /**
     * String.valueOf lets a null message log as "null".
     */
    public static void print(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void showInfoDialog(Context context, String msg) {
        showStandardDialog(context, "提示", msg, null);
    }

    public static void showStandardDialog(Context context, String title, String msg, View.OnClickListener listener) {
        // With a null context nothing is shown and no error is raised.
        if (context == null) return;
        new LovelyStandardDialog(context)
                .setTopColorRes(R.color.colorPrimary)
                .setIcon(R.drawable.ic_info_outline_black_24dp)
                .setIconTintColor(Color.WHITE)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("确定", listener)
                .show();
    }

    public static void showShortToast(Context context, String msg) {
        if (context == null) return;
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static boolean isNetworkConnected(Context context) {
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and a missing active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Milliseconds since the epoch as "yyyy-MM-dd HH:mm:ss"; text that is no number comes back as is. */
    public static String getFormatDate(String millis) {
        if (millis == null || millis.isEmpty()) return "";
        try {
            // trim lets " 0 " parse; the text uses the device's time zone, so 0 reads as
            // 1970-01-01 08:00:00 on a UTC+8 device.
            long time = Long.parseLong(millis.trim());
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(time));
        } catch (NumberFormatException e) {
            return millis;
        }
    }

    /** A duration as "HH:mm:ss"; hours go past 24, so 90061000 ms is "25:01:01". */
    public static String timeFormat2(long ms) {
        // Integer division drops leftover milliseconds, so 1999 ms formats as 00:00:01.
        long seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    public static float numStringToFloat(String num) {
        try {
            // Null, empty or non-numeric input all give 0, so callers cannot tell a real 0 from
            // bad input.
            return Float.parseFloat(num.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean checkPlateValid(String plate) {
        // matches() needs the whole string to fit: 7 characters for an ordinary plate, 8 for a
        // green one.
        return plate != null && PLATE_PATTERN.matcher(plate).matches();
    }

    /** Decodes src scaled down to about MAX_IMAGE_SIDE and writes it to dst as JPEG. */
    public static boolean BitmapScale(String src, String dst) {
        try {
            if (!new File(src).isFile()) return false;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the size and allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(src, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) return false;
            int longSide = Math.max(options.outWidth, options.outHeight);
            int sampleSize = 1;
            // Doubles until the long side fits: a 4000 px side goes 1, 2 (2000 px), 4 (1000 px),
            // so sampleSize is 4.
            while (longSide / sampleSize > MAX_IMAGE_SIDE) {
                sampleSize *= 2;
            }
            // Fresh options, so inJustDecodeBounds is false again and the second pass decodes
            // pixels.
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            Bitmap bitmap = BitmapFactory.decodeFile(src, options);
            if (bitmap == null) return false;
            try (OutputStream out = new FileOutputStream(dst)) {
                // JPEG at quality 80; false if compression fails.
                return bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } finally {
                // Recycled even when writing throws, freeing the pixel memory at once.
                bitmap.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A missing, unreadable or undecodable file and any write error all end as false.
            return false;
        }
    }
}
