/*
 * Read-only lookups against the PackageManager and the app's own Context. Most methods catch every
 * exception, log it through DLog and return a neutral value such as null, an empty string or
 * false. Callers therefore never get an exception, but they must handle those values.
 * getMetaDataBoolean and getMetaDataInDebug are built on getMetaDataInApp and share its handling
 * of missing keys.
 */
package com.zenratra.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Package, version, permission and manifest meta-data lookups.
 */
public class AppUtils {

    /**
     * The meta-data value as a string, or null when absent. aapt may store a value such as
     * "true" or "123" as a boolean or number, so any type is read and turned into a string.
     */
    public static String getMetaDataInApp(Context context, String key) {
        // GET_META_DATA is needed: without it ApplicationInfo.metaData is null, and every key
        // would read as missing.
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = ai.metaData;
            // Checked before String.valueOf, so an absent key yields null rather than the string
            // "null".
            if (meta == null || meta.get(key) == null) {
                return null;
            }
            return String.valueOf(meta.get(key));
        } catch (Exception e) {
            DLog.e(e);
            return null;
        }
    }

    /**
     * A debug switch in the manifest: true only when the meta-data reads "true".
     */
    public static boolean getMetaDataInDebug(Context context, String key) {
        return getMetaDataBoolean(context, key);
    }

    public static boolean getMetaDataBoolean(Context context, String key) {
        // The comparison ignores case, so TRUE and True count too; a missing key gives null, which
        // equalsIgnoreCase treats as false.
        return "true".equalsIgnoreCase(getMetaDataInApp(context, key));
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAppName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            // getApplicationLabel returns a CharSequence, which String.valueOf turns into plain
            // text.
            return String.valueOf(pm.getApplicationLabel(context.getApplicationInfo()));
        } catch (Exception e) {
            DLog.e(e);
            return "";
        }
    }

    public static String getVersionName(Context context) {
        try {
            // versionName can itself be null when the manifest sets none; only a thrown exception
            // turns into an empty string.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            DLog.e(e);
            return "";
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        // Checks the calling process or this app, so it is true for any permission this app holds.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isInstallPackage(Context context, String packageName) {
        try {
            // Only whether the lookup succeeds matters: a missing package throws, and that maps to
            // false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
