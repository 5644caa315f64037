/*
 * Resends log groups that were cached in the SDK's local database after a failed or early send.
 * startTimer schedules a CacheFlushTask, which holds the manager only weakly, checks connectivity
 * through the application context and then calls resendCachedLogs. That method posts each cached
 * record whose endpoint matches the current client's endpoint, and it deletes the record only once
 * the post succeeds. setClient can swap the client while the timer runs, so later flushes use the
 * newer credentials. stopTimer, which finalize also calls, cancels the schedule.
 */
package com.zenratra.analytics.statistics;

import android.content.Context;

import com.aliyun.sls.android.sdk.LOGClient;
import com.aliyun.sls.android.sdk.LogEntity;
import com.aliyun.sls.android.sdk.LogException;
import com.aliyun.sls.android.sdk.SLSDatabaseManager;
import com.aliyun.sls.android.sdk.SLSLog;
import com.aliyun.sls.android.sdk.core.callback.CompletedCallback;
import com.aliyun.sls.android.sdk.request.PostCachedLogRequest;
import com.aliyun.sls.android.sdk.result.PostCachedLogResult;
import com.zenratra.core.plugin.AppInitializer;
import com.zenratra.utils.DLog;
import com.zenratra.utils.NetworkUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LogCacheManager {
    /**
     * Read again for each record during a flush, so a client passed to setClient is picked up
     * without restarting the timer.
     */
    private LOGClient client;
    /**
     * Set by startTimer and cleared by stopTimer; it stays null until startTimer runs.
     */
    private Timer timer;

    public LogCacheManager(LOGClient client) {
        this.client = client;
    }

    public void setClient(LOGClient client) {
        this.client = client;
    }

    public void startTimer() {
        try {
            timer = new Timer();
            CacheFlushTask task = new CacheFlushTask(this);
            // Timer.schedule with a period uses fixed-delay runs: the first flush comes 30000 ms
            // after the start, and each later flush comes 30000 ms after the previous one began.
            timer.schedule(task, 30000, 30000);
        } catch (Exception e) {
            DLog.e(e);
        }
    }

    public void stopTimer() {
        if (timer != null) {
            try {
                timer.cancel();
                timer = null;
            } catch (Exception e) {
                DLog.e(e);
            }
        }
    }

    private void resendCachedLogs() {
        List<LogEntity> list = SLSDatabaseManager.getInstance().queryRecordFromDB();
        for (final LogEntity entity : list) {
            // A record saved under a different endpoint is skipped and stays in the database.
            String endpoint = client.GetEndPoint();
            if (entity != null && endpoint.equals(entity.getEndPoint())) {
                try {
                    PostCachedLogRequest cachedLogRequest = new PostCachedLogRequest(
                            entity.getProject(), entity.getStore(), entity.getJsonString());


                    // onSuccess and onFailure only forward to the two named helpers below, which
                    // capture this loop's entity.
                    CompletedCallback callback = new CompletedCallback<PostCachedLogRequest, PostCachedLogResult>() {
                        @Override
                        public void onFailure(PostCachedLogRequest request, LogException exception) {
                            onSendFailure(request, exception);
                        }

                        @Override
                        public void onSuccess(PostCachedLogRequest request, PostCachedLogResult result) {
                            onSendSuccess(request, result);
                        }

                        public void onSendSuccess(PostCachedLogRequest request, PostCachedLogResult result) {
                            // Deleting only on success leaves a record in place after a failed
                            // post, so the next flush, about 30 s later, tries it again.
                            SLSDatabaseManager.getInstance().deleteRecordFromDB(entity);
                        }

                        public void onSendFailure(PostCachedLogRequest request, LogException exception) {
                            SLSLog.logError("send cached log failed");
                        }
                    };
                    // The post is asynchronous and the loop does not wait for it, so several
                    // cached records can be in flight at once.
                    client.asyncPostCachedLog(cachedLogRequest, callback);
                } catch (Exception e) {
                    // A failure building or posting one record is logged, and the loop goes on
                    // with the next record.
                    DLog.e(e);
                }
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        stopTimer();
        DLog.d("LogCacheManager finalize");
    }

    private static class CacheFlushTask extends TimerTask {

        /**
         * Held weakly so that the Timer thread's hold on this task does not keep the manager
         * reachable; once the manager is collected, run does nothing.
         */
        private WeakReference<LogCacheManager> ownerRef;

        public CacheFlushTask(LogCacheManager owner) {
            ownerRef = new WeakReference<LogCacheManager>(owner);
        }

        @Override
        public void run() {
            try {
                if (ownerRef == null || ownerRef.get() == null) return;

                Context context = AppInitializer.application;
                // With no connection the flush is skipped, and cached records wait for a later
                // tick.
                if (NetworkUtils.isConnected(context)) {
                    LogCacheManager owner = ownerRef.get();
                    owner.resendCachedLogs();
                }
            } catch (Exception e) {
                // Catching here matters because an exception escaping a TimerTask ends the Timer
                // thread and every later flush with it.
                DLog.e(e);
            }
        }
    }

}
