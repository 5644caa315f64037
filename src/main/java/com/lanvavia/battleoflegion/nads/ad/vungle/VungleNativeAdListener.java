/*
 * Receives playback events for a VungleNative ad and turns them into adapter state and adsListener
 * callbacks. Start, rewarded and left-application events are only logged, while click and error
 * are forwarded with the owner's current adData.
 */
package com.lanvavia.battleoflegion.nads.ad.vungle;

import com.zenratra.utils.DLog;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.error.VungleException;

class VungleNativeAdListener implements PlayAdCallback {
    final VungleNative owner;

    VungleNativeAdListener(VungleNative owner) {
        this.owner = owner;
    }

    @Override
    public void onAdStart(String placementId) {
        DLog.d("VungleNative_onAdStart placementId" + placementId);
    }

    @Override
    public void onAdEnd(String placementId, boolean wasSuccessfulView,
                        boolean wasCallToActionClicked) {
        DLog.d("VungleNative_onAdEnd placementId" + placementId + " completed: " + wasSuccessfulView + " isCTAClicked: " + wasCallToActionClicked);
    }

    @Override
    public void onAdEnd(String placementId) {
        DLog.d("VungleNative_Vungle onAdEnd placementId:" + placementId);

        // Both flags are cleared when playback ends, so the adapter is neither loading nor ready
        // afterwards.
        owner.ready = false;
        owner.loading = false;

        // The view is removed and the native ad released only when both references exist;
        // owner.adView itself stays set.
        if (owner.vungleNativeAd != null && owner.adView != null) {
            owner.adLayout.removeView(owner.adView);
            owner.vungleNativeAd.b();
            owner.vungleNativeAd = null;
        }

    }

    @Override
    public void onAdClick(String placementId) {
        owner.adsListener.onAdClicked(owner.adData);
    }

    @Override
    public void onAdRewarded(String placementId) {
        DLog.d("VungleNative_onAdRewarded ");
    }

    @Override
    public void onAdLeftApplication(String placementId) {
        DLog.d("VungleNative_onAdLeftApplication");
    }

    @Override
    public void onError(String placementId, VungleException exception) {
        // Clears both flags and passes the exception's localized message to adsListener with the
        // owner's adData.
        owner.ready = false;
        owner.loading = false;
        owner.adsListener.onAdError(owner.adData, exception.getLocalizedMessage(), null);
    }

}
