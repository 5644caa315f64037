/*
 * Rewarded-video adapter that initializes the shared IronSourceSDK state on demand. It derives an
 * instance id from adData.adId and passes it, or "0" when none can be parsed, to the ironSource
 * load and show calls. IronSourceSDK's rewarded-video callbacks set the inherited ready flag that
 * isReady returns.
 */
package com.lanvavia.battleoflegion.nads.ad.ironsource;

import android.text.TextUtils;

import com.lanvavia.battleoflegion.nads.ad.VideoAdAdapter;
import com.zenratra.utils.DLog;
import com.ironsource.mediationsdk.ae;

public class IronSourceVideo extends VideoAdAdapter {
	@Override
	public void loadAd() {
		try {
			if (!IronSourceSDK.ironSourceInitialized) {
				IronSourceSDK.initAd();
			}
			
			// Start of loading is reported before the request is sent, so an error raised below
			// still follows onAdStartLoad.
			adsListener.onAdStartLoad(adData);
			String instanceId = IronSourceSDK.parseInstanceId(adData.adId);
			if (!TextUtils.isEmpty(instanceId)) {
				ae.a(instanceId);
			} else {
				if (DLog.isDebug()) {
					DLog.e("IronSource video loadAd: instanceId is null, will use default instanceId 0");
				}
				ae.a("0");
			}
		} catch (Exception e) {
			loading = false;
			DLog.e("IronSource video loadAd error", e);
			// Unlike the interstitial adapter, a load failure is also reported to adsListener
			// along with the exception.
			adsListener.onAdError(adData, "IronSource video loadAd error", e);
		}
	}

	@Override
	public boolean isReady() {
		return ready;
	}

	@Override
	public void show(String page) {
		try {
			adData.page = page;
			String instanceId = IronSourceSDK.parseInstanceId(adData.adId);
			if (DLog.isDebug()) {
				DLog.d("NGAds_Ironsrc_video_show_instanceId: " + instanceId);
			}
			if (!TextUtils.isEmpty(instanceId)) {
				ae.b(instanceId);
			} else {
				ae.b("0");
				if (DLog.isDebug()) {
					DLog.d("NGAds_Ironsrc_video_show: instanceId is null, will use default instanceId 0");
				}
			}
		} catch (Exception e) {
			DLog.e("Ironsrc video show error", e);
			// Show failures reach adsListener here as well, in addition to the show-failed
			// callback in IronSourceSDK.
			adsListener.onAdError(adData, "Ironsrc video show error", e);
		}
	}

	@Override
	public String getName() {
		return "ironsrc";
	}
}
