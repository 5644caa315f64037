/*
 * Initialises GameAnalytics with a game key and secret from manifest metadata, using the app
 * version name as the build. Three guards come first: the enabled flag, a non-null activity, and
 * both credentials being present. AnalyticsManager.onCreate calls it, and setGameAnalyticsEnabled
 * can clear enabled beforehand.
 */
package com.zenratra.analytics.platform;

import android.app.Activity;
import android.text.TextUtils;

import com.zenratra.core.plugin.AppInitializer;
import com.zenratra.utils.AppUtils;
import com.zenratra.utils.DLog;
import com.gameanalytics.sdk.GameAnalytics;

public class GameAnalyticsPlatform {
    /**
     * This is read only when initialize starts, so changing it after initialisation has no effect
     * in this class.
     */
    public static boolean enabled = true;

    public static void initialize(Activity mainActivity) {
        if (!enabled) {
            if (DLog.isDebug()) {
                DLog.d("GameAnalytics can not init, beacause switch is off!");
            }
            return;
        }
        if (mainActivity == null) {
            if (DLog.isDebug()) {
                DLog.e("GameAnalytics init error, activity is null");
            }
            return;
        }
        String gameKey = AppUtils.getMetaDataInApp(AppInitializer.application, "GA_KEY");
        String gameSecret = AppUtils.getMetaDataInApp(AppInitializer.application, "GA_SECRET");
        // Both values are required. If either is null or empty, the method returns without
        // touching the SDK.
        if (TextUtils.isEmpty(gameKey) || TextUtils.isEmpty(gameSecret)) {
            if (DLog.isDebug()) {
                DLog.e("GameAnalytics init error, key or sectet is null");
            }
            return;
        }
        try {
            // Extra SDK logging is turned on only in debug.
            if (DLog.isDebug()) {
                GameAnalytics.setEnabledInfoLog(true);
                GameAnalytics.setEnabledVerboseLog(true);
            }

            // The build is configured before initializeWithGameKey, so the version name is in
            // place when initialisation starts.
            GameAnalytics.configureBuild(AppUtils.getVersionName(AppInitializer.application));
            GameAnalytics.initializeWithGameKey(mainActivity, gameKey, gameSecret);
        } catch (Exception ex) {
            // Exceptions are logged and not rethrown.
            DLog.e(ex);
        }
    }
}
