/*
 * Entry point for analytics events: it stamps a Log with the token, an OS type, the event time in
 * seconds, a formatted local date and the app, network and device fields from RequestParams, then
 * passes it to LogSender.
 */
package com.zenratra.analytics.statistics;

import android.text.TextUtils;

import com.aliyun.sls.android.sdk.model.Log;
import com.zenratra.analytics.usage.params.RequestParams;
import com.zenratra.utils.DLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StatisticsTracker {

    private static StatisticsTracker instance = new StatisticsTracker();

    private StatisticsTracker() {
    }

    public static StatisticsTracker getInstance() {
        return instance;
    }

    /**
     * One shared format for every event, using the default time zone with millisecond precision.
     * SimpleDateFormat is not thread-safe, so each use holds its lock.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);

    public void trackEvent(String token, Log log) {
        if (DLog.isDebug())
            DLog.d("Statistics trackEvent token => " + token);
        // An empty token ends the call without sending, since the token also names the log store.
        if (TextUtils.isEmpty(token)) {
            return;
        }
        if (log == null) {
            // A null log is still sent, carrying only the standard fields.
            log = new Log();
        }
        log.PutContent("_token", token);
        log.PutContent("_os_type", "1");
        log.PutContent("_event_time", String.valueOf(System.currentTimeMillis() / 1000));
        synchronized (dateFormat) {
            log.PutContent("_event_date", dateFormat.format(new Date()));
        }
        RequestParams.fillAppInfo(log);
        RequestParams.fillNetInfo(log);
        RequestParams.fillDeviceInfo(log);

        // Exceptions from sending are swallowed and are logged only in debug builds.
        try {
            LogSender.getInstance().sendLog(token, log);
        } catch (Exception e) {
            if (DLog.isDebug())
                DLog.e(e);
        }
    }

}
