/*
 * Hooks into the default uncaught-exception handler. init records the current default handler and
 * installs this singleton in its place. uncaughtException then logs the failure through DLog and
 * passes it to the recorded handler, so the platform's own crash handling still runs.
 */
package com.zenratra.utils;

import android.content.Context;

/**
 * Uncaught-exception handler: logs the crash, then hands it on to the handler that was there
 * before.
 */
public class CrashUtils implements Thread.UncaughtExceptionHandler {
    private static final CrashUtils instance = new CrashUtils();
    private Thread.UncaughtExceptionHandler previous;
    private Context context;

    private CrashUtils() {
    }

    public static CrashUtils getInstance() {
        return instance;
    }

    public void init(Context context) {
        // The application context is kept so the singleton holds no activity; it is set before the
        // handler is installed, so uncaughtException never sees it as null.
        this.context = context.getApplicationContext();
        // A second init keeps the first previous handler, so the chain never points at itself.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        DLog.e("crash in thread " + t.getName() + " of " + context.getPackageName(), e);
        // With no previous handler, the crash is only logged.
        if (previous != null) {
            previous.uncaughtException(t, e);
        }
    }
}
