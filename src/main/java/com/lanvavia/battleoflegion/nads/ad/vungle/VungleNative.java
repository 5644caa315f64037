/*
 * Adapts a Vungle native ad, requested at MREC size, to the NativeAdAdapter contract. loadAd
 * derives a placement id from adData.adId and asks the Vungle SDK to load it, with results going
 * to VungleNativeLoadListener, which sets the loading and ready flags. isReady(adId) asks the SDK
 * whether the placement can play and may swap adData for the matching configured entry. bindView
 * then gets the ad for the placement id stored by the last loadAd and puts its view into adLayout,
 * with playback events going to VungleNativeAdListener. loadAd must therefore run before bindView.
 */
package com.lanvavia.battleoflegion.nads.ad.vungle;

import android.text.TextUtils;
import android.view.View;

import com.lanvavia.battleoflegion.ads.model.AdBase;
import com.lanvavia.battleoflegion.nads.ad.NativeAdAdapter;
import com.zenratra.utils.DLog;
import com.vungle.warren.AdConfig;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.VungleNativeAd;

public class VungleNative extends NativeAdAdapter {
    /**
     * Kept so VungleNativeAdListener can remove the view from adLayout when the ad ends.
     */
    View adView;
    public VungleNativeAd vungleNativeAd;
    /**
     * Written by loadAd and read by bindView; it stays empty until a load gets past the init
     * check.
     */
    String placementId = "";

    /**
     * Both listeners hold this adapter and write its loading and ready flags directly.
     */
    LoadAdCallback loadListener = new VungleNativeLoadListener(this);
    PlayAdCallback adShowListener = new VungleNativeAdListener(this);

    @Override
    public void loadAd() {
        if (adData == null) {
            loading = false;
            return;
        }
        // While the SDK is not initialized, its init still pending included, the load is dropped
        // with loading false. Once init succeeds, VungleSDKInitListener asks AdManager to cache
        // vungle ads.
        if (!Vungle.isInitialized()) {
            if (DLog.isDebug()) {
                DLog.d("VungleNative","load ad","vungle","native",null," vungle is initializing, ad loading return !");
            }
            loading = false;
            return;
        }

        placementId = VungleSDK.extractPlacementId(adData.adId);
        if (DLog.isDebug()) {
            DLog.d("VungleNative_loadAd_placementId: " + placementId);
        }
        // extractPlacementId gives null for ids with no underscore after the first character, such
        // as "native" or "_x", so those ids take the error branch and never reach the SDK.
        if (!TextUtils.isEmpty(placementId)) {
            loading = true;
            adsListener.onAdStartLoad(adData);
            Vungle.loadAd(placementId, loadListener);
        } else {
            loading = false;
            adsListener.onAdError(adData, "VungleNative_AdStartLoad error, placementId is null", null);
        }
    }

    @Override
    public String getName() {
        return "vungle";
    }

    @Override
    @Deprecated
    public boolean isReady() {
        return false;
    }

    /**
     * Returns true only when the SDK reports the placement playable; adData is then replaced by
     * the config entry for that placement and the "native" type, if one exists. Any exception
     * yields false.
     */
    @Override
    public boolean isReady(String adId) {
        boolean result = false;
        try {
            String placementId = VungleSDK.extractPlacementId(adId);
            if (!TextUtils.isEmpty(placementId)) {
                result = Vungle.canPlayAd(placementId);
                DLog.d("VungleNative_placementId"+placementId+"; isReady: " + result);

                if (result) {
                    AdBase thisAdData  = VungleSDK.findAdBase("native", placementId);
                    if (thisAdData != null) {
                        adData = thisAdData;
                    }
                }
            } else {
                if (DLog.isDebug()) {
                    DLog.d("VungleNative_error, placementId is null");
                }
            }
        } catch (Exception e) {
            DLog.d("VungleNative_ready Exception!");
        }
        return result;
    }

    @Override
    public void bindView(String page) {
        AdConfig config = new AdConfig();
        config.setAdSize(AdConfig.AdSize.VUNGLE_MREC);
        vungleNativeAd = Vungle.getNativeAd(placementId, config, adShowListener);

        if(vungleNativeAd == null) {
            return;
        }

        adView = vungleNativeAd.a();

        // page is set and onAdShow fired only when both a layout and a view exist; a null native
        // ad returns earlier with no callback.
        if (adLayout != null && adView != null) {
            adData.page = page;
            adLayout.removeAllViews();
            adLayout.addView(adView);
            adsListener.onAdShow(adData);
        }
    }
}
