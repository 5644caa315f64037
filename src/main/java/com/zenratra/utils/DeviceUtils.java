/*
 * Stateless helpers that read the device's screen, locale, build, memory and network through the
 * Context or static platform APIs. Each call reads the current value, and nothing is cached. Only
 * getNetType guards against failure; the others let platform exceptions through to the caller.
 */
package com.zenratra.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Device facts: screen, locale, build, memory and network.
 */
public class DeviceUtils {

    public static int dip2px(Context context, float dip) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 10 dip at density 2.75 is
        // 27.5, plus 0.5 gives 28.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtils.isConnected(context);
    }

    /**
     * The active network's ConnectivityManager type (TYPE_MOBILE 0, TYPE_WIFI 1, ...), -1 when
     * there is none.
     */
    public static int getNetType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // A network that exists but is not connected also returns -1.
            return info != null && info.isConnected() ? info.getType() : -1;
        } catch (Exception e) {
            DLog.e(e);
            return -1;
        }
    }

    public static boolean isPad(Context context) {
        // The size bits are masked out and compared, so LARGE and XLARGE screens pass while SMALL
        // and NORMAL do not.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String getCountry() {
        // Taken from the default locale rather than from the SIM or network, and empty when the
        // locale has no region.
        return Locale.getDefault().getCountry();
    }

    public static String getBuildVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public static String getPhoneBrand() {
        return Build.BRAND;
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    /**
     * Screen size as "height*width" in pixels.
     */
    public static String getHeightAndWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Height comes first: a 1080x2340 portrait screen gives "2340*1080".
        return dm.heightPixels + "*" + dm.widthPixels;
    }

    /**
     * Total memory in MB.
     */
    public static long getTotalMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Integer division truncates: 3,975,000,000 bytes gives 3790 MB.
        return mi.totalMem / (1024 * 1024);
    }
}
