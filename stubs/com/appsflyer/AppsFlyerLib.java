// Stand-in for the AppsFlyer attribution SDK: no attribution server here, so it records what it
// is told.
package com.appsflyer;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    /** Every call in order, e.g. "init demo-appsflyer-key", "startTracking". */
    public static final List<String> calls = new CopyOnWriteArrayList<String>();
    public AppsFlyerConversionListener listener;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    /**
     * The listener is kept but nothing here ever calls it, so no conversion data or failure
     * arrives.
     */
    public void init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.listener = listener;
        calls.add("init " + devKey);
    }

    public void startTracking(Context context) {
        calls.add("startTracking");
    }
}
