/*
 * Maps Vungle load results for a VungleVideo onto its flags. Success ends loading, sets ready and
 * reports onAdLoadSucceeded; an error ends loading, clears ready and reports onAdError with the
 * exception's localized message.
 */
package com.lanvavia.battleoflegion.nads.ad.vungle;

import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.error.VungleException;

/**
 * Listener to process new ad load events from Vungle SDK
 */
class VungleVideoLoadListener implements LoadAdCallback {
    final VungleVideo owner;

    VungleVideoLoadListener(VungleVideo owner) {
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
