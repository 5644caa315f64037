/*
 * Reports the outcome of a VungleNative load. Success sets ready and calls onAdLoadSucceeded;
 * failure clears ready and calls onAdError with the exception's localized message. Both end
 * loading.
 */
package com.lanvavia.battleoflegion.nads.ad.vungle;

import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.error.VungleException;

class VungleNativeLoadListener implements LoadAdCallback {
    final VungleNative owner;

    VungleNativeLoadListener(VungleNative owner) {
        this.owner = owner;
    }

    @Override
    public void onAdLoad(String placementId) {
        owner.loading = false;
        owner.ready = true;
        owner.adsListener.onAdLoadSucceeded(owner.adData);
    }

    @Override
    public void onError(String placementId, VungleException exception) {
        owner.loading = false;
        owner.ready = false;
        owner.adsListener.onAdError(owner.adData, exception.getLocalizedMessage(), null);
    }
}
