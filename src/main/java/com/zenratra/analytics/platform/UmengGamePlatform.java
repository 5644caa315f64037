/*
 * Forwards create, resume, pause and exit to UMGameAgent. Each call is guarded by the enabled flag
 * and by a catch that logs any exception. AnalyticsManager picks this wrapper over UmengPlatform
 * whenever UMGameAgent is on the classpath and UMENG_SWITCH is on.
 */
package com.zenratra.analytics.platform;

import android.content.Context;

import com.zenratra.utils.DLog;
import com.umeng.analytics.game.UMGameAgent;

public class UmengGamePlatform {
    /**
     * This is private and never reassigned in this class, so every guard below passes.
     */
    private static boolean enabled = true;

    public static void initialize(Context context) {
        if (!enabled) {
            return;
        }

        if (DLog.isDebug()) {
            DLog.d("UmengGamePla onCreate");
        }

        try {
            // The context comes from AnalyticsManager.onCreate and may be an activity or the
            // application.
            UMGameAgent.init(context);
        } catch (Exception ex) {
            DLog.e(ex);
        }
    }

    public static void onResume(Context context) {
        if (!enabled) {
            return;
        }
        if (DLog.isDebug()) {
            DLog.d("UmengGamePla onResume");
        }
        try {
            UMGameAgent.onResume(context);
        } catch (Exception ex) {
            DLog.e(ex);
        }
    }

    public static void onPause(Context context) {
        if (!enabled) {
            return;
        }
        if (DLog.isDebug()) {
            DLog.d("UmengGamePla onPause");
        }
        try {
            UMGameAgent.onPause(context);
        } catch (Exception ex) {
            DLog.e(ex);
        }
    }

    public static void onExit(Context context) {
        if (!enabled) {
            return;
        }
        if (DLog.isDebug()) {
            DLog.d("UmengGamePla onExit");
        }
        try {
            // Exit is reported through onKillProcess.
            UMGameAgent.onKillProcess(context);
        } catch (Exception ex) {
            DLog.e(ex);
        }
    }
}
