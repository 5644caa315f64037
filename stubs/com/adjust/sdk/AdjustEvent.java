// Stand-in for the Adjust SDK's event (see Adjust).
package com.adjust.sdk;

import android.text.TextUtils;

public class AdjustEvent {
    final String eventToken;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    /** An event needs a token. */
    public boolean isValid() {
        return !TextUtils.isEmpty(eventToken);
    }
}
