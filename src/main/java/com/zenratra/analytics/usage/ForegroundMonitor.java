/*
 * Singleton that tracks whether the app is in the foreground from Android activity lifecycle
 * callbacks. It counts started activities, notifies registered listeners when the count rises from
 * 0 (except on the first launch) or falls to 0, and drives the session bookkeeping in UsageTime.
 * On each pause the used time, active time and pause timestamp are saved. On each resume an
 * expired session is reported through ActiveReporter and then reset. init must run after
 * AppInitializer.application is set, and listeners only hear transitions that happen after they
 * are added.
 */
package com.zenratra.analytics.usage;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.zenratra.analytics.ActiveReporter;
import com.zenratra.core.plugin.AppInitializer;
import com.zenratra.utils.DLog;

import java.util.ArrayList;

public class ForegroundMonitor {


    /**
     * Number of activities between onStart and onStop; 0 means nothing is visible.
     */
    private int startedCount = 0;
    /**
     * 0 when no activity is started, 1 when exactly one is, 2 when more than one is.
     */
    private int visibleState = 0;
    /**
     * Keeps the very first start from counting as a return from the background.
     */
    private boolean firstStart = true;
    /**
     * Package-visible because UsageTime reads it to measure elapsed time since the latest resume.
     */
    long lastResumedTime = System.currentTimeMillis();


    public interface BackgroundListener  { void onBackground(); }
    public interface ForegroundListener  { void onForeground(); }

    /**
     * Plain lists, so listeners are called in the order they were registered, on the thread that
     * delivers lifecycle callbacks.
     */
    private final ArrayList<BackgroundListener>     backgroundListeners  = new ArrayList<BackgroundListener>();
    private final ArrayList<ForegroundListener>     foregroundListeners  = new ArrayList<ForegroundListener>();

    public void addBackgroundListener(BackgroundListener listener) { backgroundListeners.add(listener); }
    public void addForegroundListener(ForegroundListener listener) { foregroundListeners.add(listener); }

    private ForegroundMonitor() {  }


    /**
     * The instance is built on the first getInstance call, and class initialization guarantees
     * there is only one.
     */
    private static class InstanceHolder {
        static ForegroundMonitor instance = new ForegroundMonitor();
    }


    public static ForegroundMonitor getInstance() {
        return ForegroundMonitor.InstanceHolder.instance;
    }


    public void init() {
        if(DLog.isDebug()) DLog.d("ForeBackground [- firstInit -]");
        AppInitializer.application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // CacheStore must exist before recordInstallTime reads and writes through it; init
                // ignores repeat calls.
                CacheStore.init(activity.getApplicationContext());
                UsageTime.recordInstallTime();
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedCount++;
                // Android starts the next activity before stopping the previous one. Moving from A
                // to B therefore goes 1 → 2 → 1, and no background or foreground event fires.
                if(startedCount == 1) {
                    visibleState = 1;
                    // home press, ignore [foreground false]
                    if(!firstStart) notifyForeground();
                    firstStart = false;
                }
                else {
                    visibleState = 2;
                }

            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Updated before the session check, so later elapsed-time calculations measure
                // from this resume.
                lastResumedTime = System.currentTimeMillis();
                if(DLog.isDebug()) DLog.d("ForeBackground - onActivityResumed: - resumed -" + System.currentTimeMillis());
                // When the gap since the last pause is too long, the previous session's active
                // time is reported only if it is positive and at most 10 * 1000. A new session
                // then starts either way.
                if(UsageTime.isSessionExpired()) {

                    long activeTime = UsageTime.loadActiveTime();
                    String activeDate = UsageTime.loadActiveDate();
                    if(activeTime > 0 && activeTime <= 10 * 1000) {
                        ActiveReporter.reportActiveTime(activeTime, activeDate);
                    }
                    UsageTime.resetSession();
                }

            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Used and active times are computed from lastResumedTime before the pause is
                // stamped. The stamp is what isSessionExpired compares against on the next resume.
                UsageTime.saveUsedTime();
                UsageTime.saveActiveTime();
                UsageTime.savePauseTime();
                if(DLog.isDebug()) DLog.d("ForeBackground - onActivityPaused: - paused -" + System.currentTimeMillis());
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedCount--;
                // The last visible activity has stopped, so the app is treated as being in the
                // background.
                if(startedCount == 0) {
                    visibleState = 0;
                    notifyBackground();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

            @Override
            public void onActivityDestroyed(Activity activity) { }

        });
    }


    private void notifyBackground() {
        if(DLog.isDebug()) DLog.d("ForeBackground [foreToBackground] ");
        for(BackgroundListener listener : backgroundListeners) { listener.onBackground(); }
    }

    private void notifyForeground() {
        if(DLog.isDebug()) DLog.d("ForeBackground [backToForeground] ");
        for(ForegroundListener listener : foregroundListeners) {  listener.onForeground(); }
    }

}
