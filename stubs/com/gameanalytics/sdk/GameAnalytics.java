// Stand-in for the GameAnalytics SDK: no GameAnalytics server here, so it records what it is
// told.
package com.gameanalytics.sdk;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameAnalytics {
    /** Every call in order, e.g. "configureBuild 1.0", "initializeWithGameKey key secret". */
    public static final List<String> calls = new CopyOnWriteArrayList<String>();

    public static void setEnabledInfoLog(boolean enabled) {
        calls.add("setEnabledInfoLog " + enabled);
    }

    public static void setEnabledVerboseLog(boolean enabled) {
        calls.add("setEnabledVerboseLog " + enabled);
    }

    public static void configureBuild(String build) {
        calls.add("configureBuild " + build);
    }

    public static void initializeWithGameKey(Activity activity, String gameKey, String secretKey) {
        calls.add("initializeWithGameKey " + gameKey + " " + secretKey);
    }
}
