/*
 * Singleton around a scheduled pool of three threads; execute submits a runnable, and only errors
 * raised while submitting are logged.
 */
package com.zenratra.analytics.statistics;

import com.zenratra.utils.DLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class TaskExecutor {
    private ScheduledExecutorService executor = null;

    static class SingletonHolder {
        static TaskExecutor INSTANCE = new TaskExecutor();
    }

    public static TaskExecutor getInstance() {
        return TaskExecutor.SingletonHolder.INSTANCE;
    }

    private TaskExecutor() {
        executor = Executors.newScheduledThreadPool(3);
    }

    public void execute(Runnable command) {
        try {
            // The Future that submit returns is dropped, so an exception thrown by the command
            // itself is kept inside it and never logged.
            executor.submit(command);
        } catch (Exception e) {
            DLog.e(e);
        }
    }
}
