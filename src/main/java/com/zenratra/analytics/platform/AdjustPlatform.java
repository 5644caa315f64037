/*
 * Wraps the Adjust SDK. initialize reads a switch, an app token and an environment from the
 * application's manifest metadata, starts Adjust, and registers lifecycle callbacks that pass each
 * activity resume and pause on to Adjust. Events go through sendEvent, which drops any event
 * Adjust reports as invalid. getAdid and getAttributionNetwork read values back, each with its own
 * fallback. initialize works on AppInitializer.application, so that field must be set before it
 * runs.
 */
package com.zenratra.analytics.platform;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.zenratra.core.plugin.AppInitializer;
import com.zenratra.utils.AppUtils;
import com.zenratra.utils.DLog;

public class AdjustPlatform {
    public static void initialize() {
        // When this reads false, the whole block is skipped: Adjust.onCreate is not called and no
        // lifecycle callbacks are registered.
        boolean adjustSwitch = AppUtils.getMetaDataBoolean(AppInitializer.application, "ADJUST_SWITCH");
        if (DLog.isDebug()) {
            DLog.d("AdjustPla switch==>" + adjustSwitch);
        }
        if (adjustSwitch) {
            try {
                String appToken = AppUtils.getMetaDataInApp(AppInitializer.application, "ADJUST_APPTOKEN");
                String environment = AppUtils.getMetaDataInApp(AppInitializer.application, "ADJUST_ENVIRONMENT");

                // A null or empty environment falls back to sandbox, so a manifest with no
                // ADJUST_ENVIRONMENT entry tracks in sandbox.
                if (TextUtils.isEmpty(environment)) {
                    environment = AdjustConfig.ENVIRONMENT_SANDBOX;
                    if (DLog.isDebug()) {
                        DLog.d("AdjustPla ADJUST_ENVIRONMENT is null!");
                    }
                } else {
                    // Any other value, such as a misspelled production string, is also replaced
                    // with sandbox, so production is used only on an exact match with
                    // AdjustConfig.ENVIRONMENT_PRODUCTION.
                    if (!environment.equals(AdjustConfig.ENVIRONMENT_SANDBOX) && !environment.equals(AdjustConfig.ENVIRONMENT_PRODUCTION)) {
                        if (DLog.isDebug()) {
                            DLog.e("AdjustPla ADJUST_ENVIRONMENT is not valid!!! ADJUST_ENVIRONMENT==>" + environment + ", ADJUST_ENVIRONMENT will be set to sandbox!");
                        }
                        environment = AdjustConfig.ENVIRONMENT_SANDBOX;
                    }
                }

                if (DLog.isDebug()) {
                    DLog.d("AdjustPla ADJUST_APPTOKEN=" + appToken);
                }
                AdjustConfig config = new AdjustConfig(AppInitializer.application, appToken, environment);
                // Verbose SDK logging is set whatever DLog's debug state is.
                config.setLogLevel(LogLevel.VERBOSE);
                Adjust.onCreate(config);
                // Registration happens after Adjust.onCreate, and Android does not replay past
                // events, so an activity already resumed at this point sends no onResume until its
                // next resume.
                AppInitializer.application.registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
            } catch (Exception ex) {
                // Failures in the metadata lookup or the SDK setup are logged here and not
                // rethrown, so callers of initialize never see them.
                DLog.e("AdjustPla exception", ex);
            }
        }
    }

    public static void trackEvent(String eventToken) {
        // The event carries only the token, and its validity is checked in sendEvent.
        sendEvent(new AdjustEvent(eventToken));
    }

    public static String getAdid() {
        String adid = null;
        try {
            adid = Adjust.getAdid();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null from the SDK and a thrown exception both end as an empty string, so callers never
        // receive null.
        return TextUtils.isEmpty(adid) ? "" : adid;
    }

    public static void sendEvent(AdjustEvent adjustEvent) {
        // Invalid events are dropped, and that is logged only when debug is on.
        if (adjustEvent.isValid()) {
            if (DLog.isDebug()) {
                DLog.d("AdjustPla send event");
            }
            Adjust.trackEvent(adjustEvent);
        } else if (DLog.isDebug()) {
            DLog.d("AdjustPla eventToken is invalid");
        }
    }

    public static String getAttributionNetwork() {
        AdjustAttribution attr = Adjust.getAttribution();
        if (attr != null) {
            return attr.network;
        }
        // "Organic" is returned only when there is no attribution object at all. A non-null
        // attribution whose network field is null is returned as null.
        return "Organic";
    }

    /**
     * Forwards only resume and pause to Adjust and leaves the other callbacks empty.
     * ActivityLifecycleCallbacks first appeared in API 14, hence the annotation.
     */
    @TargetApi(14)
    public static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        public void onActivityResumed(Activity activity) {
            try {
                if (DLog.isDebug()) {
                    DLog.d("AdjustPla onResume");
                }
                Adjust.onResume();
            } catch (Exception e) {
                // Logging the exception keeps a tracking failure from breaking the activity's own
                // onResume.
                DLog.e(e);
            }
        }

        public void onActivityPaused(Activity activity) {
            try {
                if (DLog.isDebug()) {
                    DLog.d("AdjustPla onPause");
                }
                Adjust.onPause();
            } catch (Exception e) {
                DLog.e(e);
            }
        }

        public void onActivityStopped(Activity activity) {
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        public void onActivityStarted(Activity activity) {
        }

        public void onActivityDestroyed(Activity activity) {
        }

        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }
    }

}
