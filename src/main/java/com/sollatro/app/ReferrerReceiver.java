/*
 * Takes the referrer extra from the install broadcast and passes it, together with the receiving
 * context, to the shared ReferrerReporter, then starts the reporter.
 */
package com.sollatro.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the install-referrer broadcast and hands the referrer to ReferrerReporter, which runs
 * once per process.
 */
public class ReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        Log.d("s2sReferrerReceiver", "onReceive referrer: " + referrer);
        ReferrerReporter reporter = ReferrerReporter.getInstance();
        // A broadcast without a referrer, or any broadcast after the reporter's context is set, is
        // ignored, so the reporter is set up and started at most once.
        if (reporter.getContextSet() || referrer == null) {
            return;
        }
        reporter.setContext(context);
        reporter.setReferer(referrer);
        reporter.execute();
    }
}
