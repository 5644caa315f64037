/*
 * Persists usage timing in CacheStore under fixed keys: install time in seconds, accumulated used
 * seconds, session active seconds, the last pause time in milliseconds and the session start date.
 * ForegroundMonitor saves these on each pause and checks or resets the session on each resume.
 * Because CacheStore writes asynchronously, a read made right after a write may still return the
 * earlier value.
 */
package com.zenratra.analytics.usage;

import com.zenratra.analytics.ActiveReporter;
import com.zenratra.utils.DLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UsageTime {

    /** Mark app installed time
     * returns If true, newly installed
     * */
    public static boolean recordInstallTime() {
        // Writes only while no install time is stored, so true marks the first recording.
        if (getInstalledSeconds() == 0L) {
            try {
                CacheStore.put("YiFans_AppInstallTime", System.currentTimeMillis() / 1000L);
                return true;
            } catch (Exception exception) {
            }
        }
        return false;
    }


    private static long loadInstallTime() {
        long installTime = 0L;
        try {
            // A missing key gives null, whose unboxing throws; the catch turns that into 0.
            installTime = (Long) CacheStore.get("YiFans_AppInstallTime");
        } catch (Exception exception) {
        }
        return installTime;
    }


    public static long getInstalledSeconds() {
        long lastInstallTime = loadInstallTime();
        if(lastInstallTime == 0L) {
            return 0L;
        }
        else {
            long now = System.currentTimeMillis()/1000L;
            // For example, stored 1000 and now 1600 gives 600 seconds since install.
            return now - lastInstallTime;
        }
    }


    /** Save used_time before session have finished  */
    static boolean saveUsedTime() {
        // getUsedTime already includes the stored total, so each pause saves a running sum.
        long sessionUsed = getUsedTime();
        try {
            CacheStore.put("YiFans_AppUsedTime", sessionUsed);
            return true;
        } catch (Exception exception) {
        }
        return false;
    }


    public static long getUsedTime() {
        long result = 0L;
        try {
            // Adding 300 ms before dividing makes 4750 ms count as (4750 + 300) / 1000 = 5
            // seconds. Any failure sets the result to 0.
            result = (System.currentTimeMillis() - ForegroundMonitor.getInstance().lastResumedTime + 300L) / 1000L;
            Object obj = CacheStore.get("YiFans_AppUsedTime");
            if (obj != null)
                result += (Long) obj;
        } catch (Exception ignore) { result = 0L; }
        return result;
    }



    public static boolean isSessionExpired() {
        boolean result = false;
        try {
            Object date = CacheStore.get("YiFans_AppActiveDate");
            // A missing session date starts a new session first; the pause-time check still runs
            // afterwards.
            if (date == null) {
                resetSession();
            }

            Object time = CacheStore.get("YiFans_AppPauseTime");
            // resume long time
            if (time != null)
                result = System.currentTimeMillis() - (Long) time > ActiveReporter.sessionIntervalSeconds * 1000L;
        } catch (Exception ignore) { }
        return result;
    }


    public static long loadActiveTime() {
        long activeTime = 0L;
        try {
            activeTime = (Long) CacheStore.get("YiFans_AppActiveTime");
        } catch (Exception exception) {
        }
        return activeTime;
    }


    public static long getActiveTime() {
        try {
            // Whole seconds since the last resume, truncated, added to the stored active seconds.
            long used = (System.currentTimeMillis() - ForegroundMonitor.getInstance().lastResumedTime)/1000L;
            return used + loadActiveTime();
        } catch (Exception e) { }
        return 0L;
    }


    public static String loadActiveDate() {
        String activeDate = "";
        try {
            // A missing key returns null, not the empty default; the default survives only when
            // the cast fails.
            activeDate = (String) CacheStore.get("YiFans_AppActiveDate");
        } catch (Exception ignore) { }
        return activeDate;
    }


    public static void saveActiveTime() {
        long activeTime = getActiveTime();
        try {
            CacheStore.put("YiFans_AppActiveTime", activeTime);
            if(DLog.isDebug()) DLog.d("Statistics setActiveTime => active_time: " + activeTime);
        } catch (Exception e) { }
    }


    public static void savePauseTime() {
        try {
            CacheStore.put("YiFans_AppPauseTime", System.currentTimeMillis());
        } catch (Exception e) { }
    }


    public static void resetSession() {
        try {
            CacheStore.put("YiFans_AppPauseTime", 0);
            CacheStore.put("YiFans_AppActiveTime", 0);
            // The session start date is stored as text to the millisecond.
            CacheStore.put("YiFans_AppActiveDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(new Date()));
        } catch (Exception e) { }
    }

}
