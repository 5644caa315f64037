// Stand-in for the Umeng analytics agent: no Umeng server here, so it records what it is told.
package com.umeng.analytics;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MobclickAgent {
    /** Every call in order: "onResume", "onPause", "onKillProcess". */
    public static final List<String> calls = new CopyOnWriteArrayList<String>();

    public static void onResume(Context context) {
        calls.add("onResume");
    }

    public static void onPause(Context context) {
        calls.add("onPause");
    }

    public static void onKillProcess(Context context) {
        calls.add("onKillProcess");
    }
}
