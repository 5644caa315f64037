/*
 * Turns Vungle playback events for a VungleVideo into adsListener callbacks for start, end, click,
 * reward and error, each passing the owner's current adData. Left-application events are only
 * logged.
 */
package com.lanvavia.battleoflegion.nads.ad.vungle;

import com.zenratra.utils.DLog;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.error.VungleException;

class VungleVideoPlayListener implements PlayAdCallback {
    final VungleVideo owner;

    VungleVideoPlayListener(VungleVideo owner) {
        this.owner = owner;
    }

    @Override
    public void onAdStart(String placementId) {
        // ready is cleared at start, before onAdShow, because the loaded ad is now being played.
        owner.ready = false;
        owner.adsListener.onAdShow(owner.adData);
    }

    @Override
    public void onAdEnd(String placementId) {
        owner.loading = false;
        owner.ready = false;

        owner.adsListener.onAdClosed(owner.adData);
    }

    /**
     * Does nothing; closing state and onAdClosed come from onAdEnd(String).
     */
    @Override
    public void onAdEnd(String placementId, boolean wasSuccessfulView, boolean wasCallToActionClicked) {
    }

    @Override
    public void onAdClick(String placementId) {
        owner.adsListener.onAdClicked(owner.adData);
    }

    @Override
    public void onAdRewarded(String placementId) {
        // Forwarded as onRewarded, whereas the native listener only logs rewards.
        owner.adsListener.onRewarded(owner.adData);
    }

    @Override
    public void onAdLeftApplication(String placementId) {
        DLog.d("VungleNative_onAdLeftApplication ");
    }

    @Override
    public void onError(String placementId, VungleException exception) {
        owner.loading = false;
        owner.ready = false;
        owner.adsListener.onAdError(owner.adData, exception.getLocalizedMessage(), null);
    }

}
