// Stand-in for the Vungle SDK's native (MREC) ad: a() gives its view, b() ends its display.
package com.vungle.warren;

import android.content.Context;
import android.view.View;

public class VungleNativeAd {
    private final String placementId;
    private final PlayAdCallback callback;
    private final View view;

    VungleNativeAd(Context context, String placementId, PlayAdCallback callback) {
        this.placementId = placementId;
        this.callback = callback;
        // A blank view in this stub; Vungle's view shows the ad.
        this.view = new View(context);
    }

    public View a() {
        return view;
    }

    public void b() {
        Vungle.post(new Runnable() {
            public void run() {
                callback.onAdEnd(placementId, true, false);
                callback.onAdEnd(placementId);
            }
        });
    }
}
