/*
 * Finds out which analytics SDKs are on the classpath by probing for one class of each. It stores
 * the results in static flags and starts the matching platform wrappers. initialize must run
 * first, because onCreate, onResume, onPause, onExit and getAdid all read the flags it sets; until
 * then every SDK flag is false. Lifecycle calls go to the Umeng game agent when it is present,
 * otherwise to plain Umeng, and only while UMENG_SWITCH is on.
 */
package com.zenratra.analytics.platform;

import android.app.Activity;
import android.content.Context;

import com.zenratra.core.plugin.AppInitializer;
import com.zenratra.core.plugin.PluginCore;
import com.zenratra.utils.AppUtils;

public class AnalyticsManager {
    public static boolean adjustEnabled;
    protected static boolean umengEnabled;
    protected static boolean umengGameEnabled;
    protected static boolean gameAnalyticsEnabled;
    protected static boolean appsFlyerEnabled;

    /**
     * Starts as true, but initialize overwrites it from UMENG_SWITCH metadata. It gates both plain
     * Umeng and the Umeng game agent.
     */
    protected static boolean umengSwitchEnabled = true;

    public static void initialize() {
        adjustEnabled = isSdkAvailable("adjust");
        umengEnabled = isSdkAvailable("umeng");
        umengGameEnabled = isSdkAvailable("umeng_game");
        gameAnalyticsEnabled = isSdkAvailable("game_analytics");
        appsFlyerEnabled = isSdkAvailable("appsflyer_analytics");

        umengSwitchEnabled = AppUtils.getMetaDataBoolean(AppInitializer.application, "UMENG_SWITCH");

        if (umengSwitchEnabled && umengEnabled) {
            UmengPlatform.initialize();
        }

        // Facebook has no cached flag; the class is probed only here.
        if (isSdkAvailable("facebook_analytics")) {
            FacebookPlatform.initialize();
        }

        if (adjustEnabled) {
            AdjustPlatform.initialize();
        }

        if (appsFlyerEnabled) {
            AppsFlyerPlatform.initialize();
        }
    }

    public static void setGameAnalyticsEnabled(boolean enabled) {
        // This only has an effect when the GameAnalytics class exists. It must be called before
        // onCreate to stop initialisation, because GameAnalyticsPlatform reads enabled only when
        // initialize starts.
        if (gameAnalyticsEnabled) {
            GameAnalyticsPlatform.enabled = enabled;
        }
    }

    public static void onCreate(Context context) {
        initUmengGame(context);
        if (gameAnalyticsEnabled) {
            if (context instanceof Activity) {
                GameAnalyticsPlatform.initialize((Activity) context);
            } else {
                GameAnalyticsPlatform.initialize(PluginCore.currentActivity);
            }
        }
    }

    private static void initUmengGame(Context context) {
        if(umengSwitchEnabled)
        {
            if(umengGameEnabled)
            {
                UmengGamePlatform.initialize(context);
            }
        }
    }

    public static void onResume(Context context) {
        if(umengSwitchEnabled) {
            // The game agent takes priority: when both Umeng classes are present, only
            // UmengGamePlatform is called. The same holds in onPause and onExit.
            if (umengGameEnabled) {
                UmengGamePlatform.onResume(context);
            } else if (umengEnabled) {
                UmengPlatform.onResume(context);
            }
        }
    }

    public static void onPause(Context context) {
        if(umengSwitchEnabled) {
            if (umengGameEnabled) {
                UmengGamePlatform.onPause(context);
            } else if (umengEnabled) {
                UmengPlatform.onPause(context);
            }
        }
    }

    public static void onExit(Context context) {
        if(umengSwitchEnabled) {
            if (umengGameEnabled) {
                UmengGamePlatform.onExit(context);
            } else if (umengEnabled) {
                UmengPlatform.onExit(context);
            }
        }
    }

    public static boolean isSdkAvailable(String sdkKey) {
        // Keys must match exactly and are case-sensitive, and unknown keys give false. A null key
        // throws NullPointerException from the string switch.
        switch (sdkKey) {
            case "umeng":
                return classExists("com.umeng.analytics.MobclickAgent");
            case "umeng_game":
                return classExists("com.umeng.analytics.game.UMGameAgent");
            case "game_analytics":
                return classExists("com.gameanalytics.sdk.GameAnalytics");
            case "appsflyer_analytics":
                return classExists("com.appsflyer.AppsFlyerLib");
            case "adjust":
                return classExists("com.adjust.sdk.Adjust");
            case "facebook_analytics":
                return classExists("com.facebook.appevents.AppEventsLogger");
            default:
                return false;
        }
    }

    private static boolean classExists(final String className) {
        try {
            // This also loads and initialises the class. Only ClassNotFoundException is caught, so
            // linkage errors propagate to the caller.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static String getAdid() {
        // Gives an empty string when the Adjust class is absent, which matches AdjustPlatform's
        // own fallback.
        if (adjustEnabled)
            return AdjustPlatform.getAdid();
        else
            return "";
    }
}
