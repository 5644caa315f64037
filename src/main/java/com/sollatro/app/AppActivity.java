/*
 * Bridges the Android activity to the SDK modules and to the game's JavaScript. onCreate stores
 * this activity in a static field, which getContext and isApkInDebug read, and hands it to the
 * billing and analytics managers. The lifecycle callbacks then forward resume, pause, stop and
 * destroy to the ad, analytics and plugin modules, and every activity result goes to the sign-in
 * handlers. callJS turns a function name and argument text into a script string and runs it
 * through the Cocos2d-x bridge.
 */
package com.sollatro.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.sollatro.app.ad.AdSdkManager;
import com.sollatro.app.iap.GooglePayManager;
import com.zenratra.analytics.auth.AuthManager;
import com.zenratra.analytics.platform.AnalyticsManager;
import com.zenratra.core.plugin.PluginCore;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * The game's activity: it hands itself to the SDK parts, forwards its lifecycle and activity
 * results to them, and carries their calls back to the game's JavaScript.
 */
public class AppActivity extends Activity {
    /**
     * Set in onCreate to the most recently created activity and null before that, so static
     * callers get null if they run before the first onCreate.
     */
    private static AppActivity instance;

    public static Activity getContext() {
        return instance;
    }

    public static boolean isApkInDebug() {
        try {
            // Before onCreate instance is null; the resulting exception is caught, so the check
            // reads false instead of crashing.
            return (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The game hands its user id to the install-referrer reporter, which then sends its last step.
     */
    public static void setReferrerUserId(String userId) {
        ReferrerReporter.getInstance().setUserId(userId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        AppLogger.info("AppActivity", "onCreate");
        GooglePayManager.getInstance().setActivity(this);
        AnalyticsManager.onCreate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdSdkManager.getInstance().onResume();
        AnalyticsManager.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AdSdkManager.getInstance().onPause();
        AnalyticsManager.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        PluginCore.onActivityStopped(this);
    }

    @Override
    protected void onDestroy() {
        // SDK teardown runs before super.onDestroy, while the activity is still fully set up.
        AdSdkManager.getInstance().onDestroy();
        AnalyticsManager.onExit(this);
        PluginCore.clearConsentCallbacks(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to both handlers, whatever its request code.
        AuthManager.onGoogleActivityResult(requestCode, resultCode, data);
        AuthManager.onFacebookActivityResult(requestCode, resultCode, data);
    }

    /**
     * Calls the game's JavaScript function with data as its argument.
     */
    public void callJS(String function, String data) {
        AppLogger.info("AppActivity", "callJS " + function);
        // data is inserted as-is between the parentheses, so it must already be a JavaScript
        // expression: function onPay with data {"ok":1} evaluates onPay({"ok":1}), while a bare
        // word would be read as a variable name.
        Cocos2dxJavascriptJavaBridge.evalString(function + "(" + data + ")");
    }
}
