// Stand-in for the Adjust attribution SDK: no attribution server here, so it records what it is
// told and assigns a device id of its own once it is created.
package com.adjust.sdk;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Adjust {
    /** Every call in order, e.g. "onCreate demoadjusttoken sandbox", "trackEvent abc123". */
    public static final List<String> calls = new CopyOnWriteArrayList<String>();
    private static String adid;
    private static AdjustAttribution attribution;

    public static void onCreate(AdjustConfig config) {
        calls.add("onCreate " + config.appToken + " " + config.environment);
        if (adid == null) {
            adid = UUID.randomUUID().toString().replace("-", "");
        }
    }

    public static void trackEvent(AdjustEvent event) {
        // Unlike the real SDK, which drops an event with an empty token, this stub records every
        // event.
        calls.add("trackEvent " + event.eventToken);
    }

    public static void onResume() {
        calls.add("onResume");
    }

    public static void onPause() {
        calls.add("onPause");
    }

    /** Null until onCreate. */
    public static String getAdid() {
        return adid;
    }

    /** Null: no attribution ever arrives here. */
    public static AdjustAttribution getAttribution() {
        return attribution;
    }
}
