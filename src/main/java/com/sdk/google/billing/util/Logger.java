/*
 * A single static switch gates every billing log call: until setEnabled(true) runs, log, info and
 * error drop their messages, and afterwards they go to android.util.Log at debug, info and error
 * level.
 */
package com.sdk.google.billing.util;

import android.util.Log;

/**
 * Log output of the billing and verify code; silent until enabled.
 */
public class Logger {
    private static boolean enabled = false;

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void log(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (enabled) {
            Log.i(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        if (enabled) {
            Log.e(tag, msg);
        }
    }
}
