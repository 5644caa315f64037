/*
 * Checks that UsageTime and ForegroundMonitor keep the pause, active, used and install times in
 * CacheStore. When the app returns after an expired session, ActiveReporter reports that session's
 * active time into STORE. setUp resets LogSender through StatisticsTest, zeroes
 * ForegroundMonitor's started count, reloads AppConfigManager's local data and then starts an
 * AppActivity. CacheStore writes become visible on a later poll, so values are awaited before they
 * are used.
 */
package com.zenratra.analytics.usage;

import com.aliyun.sls.android.sdk.LogEntity;
import com.sollatro.app.AppActivity;
import com.zenratra.analytics.ActiveReporter;
import com.zenratra.core.plugin.AppConfigManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zenratra.analytics.statistics.StatisticsTest.resetSender;
import static com.zenratra.analytics.statistics.StatisticsTest.rows;
import static com.zenratra.analytics.statistics.StatisticsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UsageTimeTest {
    private static final String STORE = "demo-account-token";
    private ActivityController<AppActivity> activity;

    @Before
    public void setUp() throws Exception {
        resetSender();
        java.lang.reflect.Field started = ForegroundMonitor.class.getDeclaredField("startedCount");
        started.setAccessible(true);
        // ForegroundMonitor is a singleton whose count would otherwise carry over from activities
        // of earlier tests.
        started.set(ForegroundMonitor.getInstance(), 0);
        AppConfigManager.getInstance().loadLocalData();
        activity = Robolectric.buildActivity(AppActivity.class).setup();
    }

    private static void put(String key, Serializable value) throws Exception {
        CacheStore.put(key, value);
        // Waits until the value reads back, so a later check never sees the value from before the
        // write.
        waitFor(() -> value.equals(CacheStore.get(key)));
    }

    /** Pauses, waits for the pause's own writes, then dates the session's end long ago. */
    private void endSessionLongAgo(long activeSeconds) throws Exception {
        long pausedAt = System.currentTimeMillis();
        activity.pause();
        // Waits for the pause's own writes of both times first, so they cannot overwrite the
        // values set below.
        waitFor(() -> CacheStore.get("YiFans_AppPauseTime") instanceof Long && (Long) CacheStore.get("YiFans_AppPauseTime") >= pausedAt
                && CacheStore.get("YiFans_AppActiveTime") instanceof Long);
        put("YiFans_AppActiveTime", activeSeconds);
        // A pause time five seconds beyond the session interval makes the next resume treat the
        // session as expired.
        put("YiFans_AppPauseTime", System.currentTimeMillis() - (ActiveReporter.sessionIntervalSeconds + 5) * 1000L);
    }

    @Test
    public void usageIsKeptAndExpiredSessionReportedWithNotices() throws Exception {
        List<String> notices = new ArrayList<>();
        ForegroundMonitor.getInstance().addBackgroundListener(() -> notices.add("background"));
        ForegroundMonitor.getInstance().addForegroundListener(() -> notices.add("foreground"));
        endSessionLongAgo(42);
        activity.stop();
        assertTrue(UsageTime.getInstalledSeconds() >= 0 && CacheStore.get("YiFans_AppInstallTime") instanceof Long);
        assertTrue(CacheStore.get("YiFans_AppUsedTime") instanceof Long);
        String date = UsageTime.loadActiveDate();

        activity.start().resume();
        // stop fires the background listener and start fires the foreground listener, once each
        // and in that order.
        assertEquals(Arrays.asList("background", "foreground"), notices);
        List<LogEntity> reported = rows(STORE);
        assertEquals(1, reported.size());
        JSONObject log = new JSONObject(reported.get(0).getJsonString()).getJSONArray("logs").getJSONObject(0);
        // The active time is reported as the string "42", with the active date read before the
        // resume.
        assertEquals("42", log.getString("_active_time"));
        assertEquals(date, log.getString("_active_date"));
        // After the report, the active time is reset to Integer 0, not a Long.
        waitFor(() -> Integer.valueOf(0).equals(CacheStore.get("YiFans_AppActiveTime")));
    }

    @Test
    public void sessionExpiresAfterIntervalAndReportIsBounded() throws Exception {
        long interval = ActiveReporter.sessionIntervalSeconds * 1000L;
        waitFor(() -> CacheStore.get("YiFans_AppActiveDate") != null);
        // Five seconds inside the interval is not expired, and one second past it is.
        put("YiFans_AppPauseTime", System.currentTimeMillis() - interval + 5000);
        assertFalse(UsageTime.isSessionExpired());
        put("YiFans_AppPauseTime", System.currentTimeMillis() - interval - 1000);
        assertTrue(UsageTime.isSessionExpired());

        // 10001 active seconds produces no report, while exactly 10000 produces one, so 10000 is
        // the largest value still reported.
        endSessionLongAgo(10 * 1000 + 1);
        activity.resume();
        assertTrue(rows(STORE).isEmpty());
        endSessionLongAgo(10 * 1000);
        activity.resume();
        assertEquals(1, rows(STORE).size());
    }
}
