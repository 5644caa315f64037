/*
 * Handles the result of the Vungle.init call started by VungleSDK.initAd. Success marks the SDK
 * initialized and caches vungle ads. An error counts the failure, clears the flag and calls initAd
 * again, which stops trying once three failures are counted.
 */
package com.lanvavia.battleoflegion.nads.ad.vungle;

import com.zenratra.utils.DLog;
import com.vungle.warren.InitCallback;
import com.vungle.warren.error.VungleException;

final class VungleSDKInitListener implements InitCallback {
    @Override
    public void onSuccess() {
        VungleSDK.isVungleInitialized = true;
        if (DLog.isDebug()) {
            DLog.d("NGAds_VungleSDK", "onSuccess", "vungle", null, null, "init success !");
        }

        // Any exception from caching is logged so it does not escape the SDK callback.
        try {
            // cache
            VungleSDK.cacheVungleAds();
        } catch (Exception e) {
            DLog.e(e);
        }

    }

    @Override
    public void onError(VungleException exception) {
        VungleSDK.failedInitCount++;
        // The flag must be cleared before the retry, or initAd would return at its first check.
        VungleSDK.isVungleInitialized = false;
        VungleSDK.initAd();

        if (DLog.isDebug()) {
            DLog.d("NGAds_VungleSDK", "onError", "vungle", null, null, exception.getLocalizedMessage());
        }

    }

    @Override
    public void onAutoCacheAdAvailable(String placementId) {
        if (DLog.isDebug()) {
            DLog.d("NGAds_VungleSDK", "onAutoCacheAdAvailable", "vungle", null, null,
                    "auto-cached ad cache success! placement id = " + placementId);

        }
    }
}
