/*
 * Holds the shared Vungle SDK state and helpers used by the vungle adapters. initAd sets consent
 * from GdprConfig, then starts SDK init once and hands the result to VungleSDKInitListener. That
 * listener retries on failure and caches vungle ads on success. extractPlacementId and findAdBase
 * map a configured ad id to a Vungle placement id and back to its AdBase entry. The two static
 * fields are shared with the init listener and are what initAd checks before trying again.
 */
package com.lanvavia.battleoflegion.nads.ad.vungle;

import android.text.TextUtils;

import com.lanvavia.battleoflegion.ads.model.AdBase;
import com.lanvavia.battleoflegion.nads.AdManager;
import com.lanvavia.battleoflegion.nads.model.AdsData;
import com.lanvavia.battleoflegion.nads.service.AdConfigService;
import com.zenratra.core.plugin.AppInitializer;
import com.zenratra.core.plugin.GdprConfig;
import com.zenratra.utils.DLog;
import com.vungle.warren.InitCallback;
import com.vungle.warren.Vungle;

import java.util.ArrayList;

public class VungleSDK {
    /**
     * Incremented by VungleSDKInitListener on each init error; once it reaches 3, initAd returns
     * without trying.
     */
    static int failedInitCount = 0;
    /**
     * Set true as soon as init is requested, before the SDK reports back, so an initAd call during
     * a pending init returns early; the init listener clears it on error.
     */
    static public boolean isVungleInitialized = false;

    public static void initAd() {
        if (isVungleInitialized) {
            if (DLog.isDebug()) {
                DLog.d("NGAds_VungleSDK vungle is Initializing or is Initialized return!");
            }
            return;
        }

        if(failedInitCount >= 3) {
            if (DLog.isDebug()) {
                DLog.d("NGAds_VungleSDK vungle is failed 3 times, no initialization return!");
            }
            return;
        }

        try {
            String vungleAppId =  AdConfigService.getInstance().vungleAppId;

            if (TextUtils.isEmpty(vungleAppId)) {
                if (DLog.isDebug()) {
                    DLog.d("NGAds_VungleSDK_vungleAppId is null!");
                }
                // With no app id the flag stays false, so a later call can try again once the
                // config provides one.
                return;
            }


            // Consent is OPTED_IN only when the stored consent is agreed and confirmed; otherwise it
            // is OPTED_OUT.
            if(GdprConfig.agreePolicy && GdprConfig.confirmedGdpr) {
                Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN,"1.0.0");
            } else {
                Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0.0");
            }

            if (DLog.isDebug()) {
                DLog.d("NGAds_VungleSDK_start init");
            }

            // The flag is set only after init is called without throwing; an exception leaves it
            // false and the failure count unchanged.
            Vungle.init(vungleAppId, AppInitializer.application.getApplicationContext(), createInitListener());
            isVungleInitialized = true;
        } catch (Exception e) {
            e.printStackTrace();
            DLog.e(e);
        }
    }

    private static InitCallback createInitListener() {
        return new VungleSDKInitListener();
    }

    /**
     * Returns the text after the first underscore, so "video_ab12" gives "ab12". Empty ids, ids
     * with no underscore and ids that start with one give null, and "video_" gives an empty string
     * that callers treat as missing.
     */
    public static String extractPlacementId(String adId) {
        if (TextUtils.isEmpty(adId)) {
            return null;
        }

        int index = adId.indexOf("_");
        if(index > 0) {
            try {
                return adId.substring(index + 1);
            } catch (Exception e) {
                DLog.e(e);
            }
        }
        return null;
    }

    protected static AdBase findAdBase(String adType, String id) {
        if (!TextUtils.isEmpty(id)) {
            // Entries are keyed by the int hash of "vungle" + placement id + ad type; for example,
            // id "ab12" with type "video" looks up "vungle" + "ab12" + "video".
            return AdConfigService.getInstance().adDatas_AdIds.get(("vungle"+ id+adType).hashCode());
        }
        return null;
    }


    /**
     * For each list in allAdDatas, finds the first vungle entry whose adapter AdManager has
     * already created and caches that entry's type, then moves to the next list. Each list causes
     * at most one cache call, and null lists are skipped.
     */
    static void cacheVungleAds() {
        if (AdConfigService.getInstance().allAdDatas == null) {
            return;
        }
        int size = AdConfigService.getInstance().allAdDatas.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                ArrayList<AdsData> list = AdConfigService.getInstance().allAdDatas.valueAt(i);
                if (list == null) {
                    continue;
                }
                int length = list.size();
                if (length > 0) {
                    for (int j = 0; j < length; j++) {
                        AdsData ad = list.get(j);
                        if("vungle".equals(ad.name)){
                            if(AdManager.getInstance().getCreatedAdAdapter(ad) != null){
                                AdManager.getInstance().cache(ad.type, "vungle");
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

}
