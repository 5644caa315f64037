/*
 * Thin wrapper over one SharedPreferences file. get builds a new wrapper on each call, but every
 * wrapper opens the same named file, so they all share their values. Writes use apply, which
 * updates memory at once and saves to disk in the background.
 */
package com.zenratra.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value cache kept in SharedPreferences. getInt and getLong give -1 for a missing key,
 * getString gives null and getBoolean false.
 */
public class CacheUtils {
    private static final String NAME = "zenratra_cache";
    private final SharedPreferences sp;

    private CacheUtils(Context context) {
        sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static CacheUtils get(Context context) {
        return new CacheUtils(context);
    }

    public void put(String key, String value) {
        putString(key, value);
    }

    public void putString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public void putInt(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        sp.edit().putLong(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    /**
     * Reading a key that was saved under another type throws ClassCastException, as
     * SharedPreferences does.
     */
    public String getString(String key) {
        return sp.getString(key, null);
    }

    /**
     * A stored -1 and a missing key read the same; use the two-argument getInt when -1 is a real
     * value.
     */
    public int getInt(String key) {
        return getInt(key, -1);
    }

    public int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public long getLong(String key) {
        return sp.getLong(key, -1);
    }

    public boolean getBoolean(String key) {
        return sp.getBoolean(key, false);
    }
}
