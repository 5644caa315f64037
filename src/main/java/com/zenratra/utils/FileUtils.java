/*
 * Storage path helpers that check external storage, choose a cache folder and create folders.
 * getDiskCachePath prefers the external cache and falls back to the internal one, and makeDirs
 * succeeds when the folder already exists or is created.
 */
package com.zenratra.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileUtils {

    public static boolean existSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static File getExternalStoragePath() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * The SDK's own folder name under a storage or cache path.
     */
    public static String getSpecialPath() {
        return "zenratra";
    }

    /**
     * The app's external cache folder when external storage is mounted, else its internal one.
     */
    public static String getDiskCachePath(Context context) {
        // getExternalCacheDir can return null even when storage is mounted, so both cases fall
        // through to the internal cache.
        File dir = existSDCard() ? context.getExternalCacheDir() : null;
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir.getPath();
    }

    public static boolean makeDirs(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }
}
