/*
 * Interstitial adapter that initializes the shared IronSourceSDK state on demand, derives an
 * instance id from adData.adId and passes it, or "0" when none can be parsed, to the ironSource
 * load and show calls. Readiness is not set here: IronSourceSDK's interstitial callbacks write the
 * inherited ready and loading flags.
 */
package com.lanvavia.battleoflegion.nads.ad.ironsource;

import android.text.TextUtils;

import com.lanvavia.battleoflegion.nads.ad.InterstitialAdAdapter;
import com.zenratra.utils.DLog;
import com.ironsource.mediationsdk.ae;

public class IronSourceInterstitial extends InterstitialAdAdapter {

	@Override
	public void loadAd() {
		try {
			if (!IronSourceSDK.ironSourceInitialized) {
				IronSourceSDK.initAd();
			}
			// An adId without an underscore, such as "abc", parses to null, so the else branch
			// sends "0".
			String instanceId = IronSourceSDK.parseInstanceId(adData.adId);
			if (DLog.isDebug()) {
				DLog.d("NGAds_Ironsrc_interstitial_loadAd_instanceId: "
						+ instanceId);
			}
			if (!TextUtils.isEmpty(instanceId)) {
				ae.c(instanceId);
			} else {
				if (DLog.isDebug()) {
					DLog.e("IronSource Interstitial loadAd: instanceId is null, will use default instanceId 0");
				}
				ae.c("0");
			}
			adsListener.onAdStartLoad(adData);
		} catch (Exception e) {
			// Only loading is cleared on failure; adsListener gets no error from this adapter.
			loading = false;
			DLog.e("IronSource interstitial loadAd error", e);
		}
	}

	@Override
	public boolean isReady() {
		// Becomes true when IronSourceSDK reports the interstitial ready, and false once it opens
		// or fails.
		return ready;
	}

	@Override
	public void show(String page) {

		try {
			adData.page = page;
			String instanceId = IronSourceSDK.parseInstanceId(adData.adId);
			if (DLog.isDebug()) {
				DLog.d("NGAds_Ironsrc_interstitial_show_instanceId: "
						+ instanceId);
			}
			if (!TextUtils.isEmpty(instanceId)) {
				ae.d(instanceId);
			} else {
				ae.d("0");
				if (DLog.isDebug()) {
					DLog.e("NGAds_Ironsrc_interstitial show: instanceId is null, will use default instanceId 0");
				}
			}
		} catch (Exception e) {
			DLog.e("Ironsrc interstitial show error", e);
		}
	}

	@Override
	public String getName() {
		return "ironsrc";
	}

}
