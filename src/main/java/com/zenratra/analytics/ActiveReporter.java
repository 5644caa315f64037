/*
 * Builds one log-service record holding a session's active time and date and sends it through
 * StatisticsTracker under GdprConfig.accountToken.
 */
package com.zenratra.analytics;

import com.aliyun.sls.android.sdk.model.Log;
import com.zenratra.analytics.statistics.StatisticsTracker;
import com.zenratra.core.plugin.GdprConfig;

/**
 * Reports a finished session's active time as a statistics event under the account token.
 */
public class ActiveReporter {
    /**
     * A resume this long after the last pause starts a new session.
     */
    public static long sessionIntervalSeconds = 30;

    public static void reportActiveTime(long activeTime, String activeDate) {
        Log log = new Log();
        // The number is stored as its decimal text, because PutContent takes strings only.
        log.PutContent("_active_time", String.valueOf(activeTime));
        log.PutContent("_active_date", activeDate);
        StatisticsTracker.getInstance().trackEvent(GdprConfig.accountToken, log);
    }
}
