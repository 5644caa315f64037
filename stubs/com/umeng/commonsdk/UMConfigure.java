// Stand-in for the Umeng common SDK's set-up: no Umeng server here, so it records what it is
// told.
package com.umeng.commonsdk;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;
    public static final int DEVICE_TYPE_BOX = 2;
    /** Every call in order, e.g. "setLogEnabled true", "init 1". */
    public static final List<String> calls = new CopyOnWriteArrayList<String>();

    public static void setLogEnabled(boolean enabled) {
        calls.add("setLogEnabled " + enabled);
    }

    public static void init(Context context, int deviceType, String pushSecret) {
        // The context and push secret are ignored here; Umeng's init uses both.
        calls.add("init " + deviceType);
    }
}
