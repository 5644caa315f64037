/*
 * Unconditional logging for the app layer: unlike the billing Logger and DLog's d calls, every
 * message is written, at the level the method name picks.
 */
package com.sollatro.app;

import android.util.Log;

/**
 * The app layer's log: each call goes to android.util.Log under the given tag.
 */
public class AppLogger {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
