/*
 * Adapts Vungle full-screen ads to VideoAdAdapter. loadAd derives the placement id from
 * adData.adId and requests a load that reports to VungleVideoLoadListener. isReady(adId) asks the
 * SDK and may swap adData for the configured "video" entry. show plays the placement with a
 * default AdConfig and sends events to VungleVideoPlayListener. Unlike VungleNative, each method
 * derives the placement id again instead of storing it.
 */
package com.lanvavia.battleoflegion.nads.ad.vungle;

import android.text.TextUtils;

import com.lanvavia.battleoflegion.ads.model.AdBase;
import com.lanvavia.battleoflegion.nads.ad.VideoAdAdapter;
import com.zenratra.utils.DLog;
import com.vungle.warren.AdConfig;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;

public class VungleVideo extends VideoAdAdapter {

    // Load listener for loading new ad
    private final LoadAdCallback loadListener = new VungleVideoLoadListener(this);

    // Play listener updates to the state of the ad
    protected final PlayAdCallback playListener = new VungleVideoPlayListener(this);


    @Deprecated
    @Override
    public boolean isReady() {
        // Always false; callers need isReady(adId) for a real answer.
        return false;
    }

    /**
     * True only when the SDK reports the placement playable; adData then becomes the config entry
     * for that placement and the "video" type, if one exists, so a later show plays that entry.
     * Exceptions yield false.
     */
    @Override
    public boolean isReady(String adId) {
        boolean result = false;
        try {
            String placementId = VungleSDK.extractPlacementId(adId);
            if (!TextUtils.isEmpty(placementId)) {
                result = Vungle.canPlayAd(placementId);
                if (result) {
                    AdBase thisAdData  = VungleSDK.findAdBase("video", placementId);
                    if (thisAdData != null) {
                        adData = thisAdData;
                    }
                }
            } else {
                if (DLog.isDebug()) {
                    DLog.d("VungleNative_show error, placementId is null");
                }
            }
        } catch (Exception e) {
            DLog.d("VungleNative_ready Exception!");
        }
        return result;
    }

    @Override
    public void show(String page) {
        // page is recorded before the play request, so onAdShow and later callbacks carry it.
        if (adData != null) {
            adData.page = page;
        }
        AdConfig config = new AdConfig();
        String placementId = VungleSDK.extractPlacementId(adData.adId);
        if (DLog.isDebug()) {
            DLog.d("VungleNative_show_placementId: "+ placementId);
        }
        if (!TextUtils.isEmpty(placementId)) {
            // An exception from playAd is only logged, and adsListener gets no error callback for
            // it.
            try {
                Vungle.playAd(placementId, config, playListener);
            } catch (Exception e) {
                DLog.e(e);
            }

        } else {
            adsListener.onAdError(adData, "VungleNative_show error, placementId is null", null);
        }
    }

    @Override
    public void loadAd() {
        if (adData == null) {
            loading = false;
            return;
        }
        // While the SDK is not initialized, its init still pending included, the load is dropped
        // with loading false. Once init succeeds, vungle ads are cached.
        if (!Vungle.isInitialized()) {
            if (DLog.isDebug()) {
                DLog.d("VungleNative","load ad","vungle","video",null," vungle is initializing, ad loading return !");
            }
            loading = false;
            return;
        }
        String placementId = VungleSDK.extractPlacementId(adData.adId);
        if (DLog.isDebug()) {
            DLog.d("VungleNative_loadAd_placementId: "+placementId);
        }
        // A missing placement id, for example from an adId with no underscore, reports onAdError
        // without calling the SDK.
        if (!TextUtils.isEmpty(placementId)) {
            loading = true;
            adsListener.onAdStartLoad(adData);
            Vungle.loadAd(placementId, loadListener);

        } else {
            loading = false;
            adsListener.onAdError(adData, "VungleNative_AdStartLoad error, instanceId is null", null);
        }
    }

    @Override
    public String getName() {
        return "vungle";
    }
}
