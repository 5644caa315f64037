/*
 * Starts AppsFlyer tracking when the APPSFLYER_SWITCH manifest flag is on and APPSFLYER_DEV_KEY is
 * present, passing in a conversion listener held in a static field. AnalyticsManager calls
 * initialize only after finding AppsFlyerLib on the classpath.
 */
package com.zenratra.analytics.platform;

import android.text.TextUtils;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.zenratra.core.plugin.AppInitializer;
import com.zenratra.utils.AppUtils;
import com.zenratra.utils.DLog;

import java.util.Map;

public class AppsFlyerPlatform {
    public static void initialize() {
        boolean appsFlyerSwitch = AppUtils.getMetaDataBoolean(AppInitializer.application, "APPSFLYER_SWITCH");
        if (DLog.isDebug()) {
            DLog.d("AppsFlyerPla switch==>" + appsFlyerSwitch);
        }
        if (appsFlyerSwitch) {
            try {
                String devKey = AppUtils.getMetaDataInApp(AppInitializer.application, "APPSFLYER_DEV_KEY");
                // A null or empty key skips both init and startTracking; the only trace is a debug
                // log.
                if (!TextUtils.isEmpty(devKey)) {
                    // init comes before startTracking, so the dev key and listener are already set
                    // when tracking begins.
                    AppsFlyerLib.getInstance().init(devKey, conversionListener, AppInitializer.application);
                    AppsFlyerLib.getInstance().startTracking(AppInitializer.application);
                } else {
                    if (DLog.isDebug()) {
                        DLog.d("AppsFlyerPla APPSFLYER_DEV_KEY is null!");
                    }
                }
            } catch (Exception ex) {
                // Exceptions are logged and not rethrown.
                DLog.e("AppsFlyerPla exception", ex);
            }
        }
    }

    /**
     * Static initialisers run when the class loads, before initialize can execute, so this field
     * is already non-null when passed to init.
     */
    private static AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
        @Override
        public void onAppOpenAttribution(Map<String, String> conversionData) {
        }

        @Override
        public void onAttributionFailure(String errorMessages) {
        }

        @Override
        public void onInstallConversionDataLoaded(Map<String, String> conversionData) {

        }

        @Override
        public void onInstallConversionFailure(String errorMessages) {
        }
    };
}
