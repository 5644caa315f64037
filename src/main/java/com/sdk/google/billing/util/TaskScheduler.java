/*
 * One shared Handler bound to the main Looper queues every task; schedule and postDelayed are the
 * same call, and tasks run on the main thread no sooner than their delay.
 */
package com.sdk.google.billing.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs delayed tasks on the main thread, where the billing callbacks also arrive.
 */
public class TaskScheduler {
    private static final TaskScheduler instance = new TaskScheduler();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static TaskScheduler getInstance() {
        return instance;
    }

    public void postDelayed(Runnable task, long delayMillis) {
        handler.postDelayed(task, delayMillis);
    }

    public void schedule(Runnable task, long delayMillis) {
        postDelayed(task, delayMillis);
    }
}
