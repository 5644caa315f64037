/*
 * Holds the process-wide ironSource setup and routes its callbacks back to the game's adapters.
 * initAd registers a rewarded-video listener and an interstitial listener, then initializes both
 * ad units with the configured app key. It sets the static ironSourceInitialized flag only when
 * all four calls return without an exception. Each callback maps its instance id to an AdBase
 * through getAdData and finds the adapter AdManager created for it. It then updates that adapter's
 * loading and ready flags and forwards the event to its adsListener. The adapters derive the same
 * instance ids with parseInstanceId, and onResume and onPause do nothing until initialization has
 * succeeded.
 */
package com.lanvavia.battleoflegion.nads.ad.ironsource;

import android.app.Activity;
import android.text.TextUtils;

import com.lanvavia.battleoflegion.ads.model.AdBase;
import com.lanvavia.battleoflegion.nads.AdManager;
import com.lanvavia.battleoflegion.nads.ad.AdAdapter;
import com.lanvavia.battleoflegion.nads.ad.VideoAdAdapter;
import com.lanvavia.battleoflegion.nads.service.AdConfigService;
import com.zenratra.core.plugin.PluginCore;
import com.zenratra.utils.DLog;
import com.ironsource.mediationsdk.ae;
import com.ironsource.mediationsdk.e.c_2;
import com.ironsource.mediationsdk.h.g;
import com.ironsource.mediationsdk.h.h;

public class IronSourceSDK {
	/**
	 * Set only by initAd; the adapters check it before every load and call initAd while it is
	 * false, so a skipped or failed init is retried on the next load.
	 */
	public static boolean ironSourceInitialized = false;

	public static void initAd() {

		if (ironSourceInitialized) {
			return;
		}

		String ironSourceAppKey = AdConfigService.getInstance().ironsourceAppKey;
		// With no app key configured, the flag stays false, so each later adapter load calls
		// initAd again and returns here.
		if (TextUtils.isEmpty(ironSourceAppKey)) {
			return;
		}

		if (DLog.isDebug()) {
			DLog.d("NGAds_IronSourceSDK_Start init!");
		}

		try {
			ae.a(createRewardedVideoListener());
			ae.a(createInterstitialListener());

			// The activity comes from PluginCore.currentActivity, so initialization uses whichever
			// activity is current when the first adapter load triggers it.
			ae.a(PluginCore.currentActivity, ironSourceAppKey,
					ae.a_2.REWARDED_VIDEO);
			ae.a(PluginCore.currentActivity, ironSourceAppKey,
					ae.a_2.INTERSTITIAL);

			ironSourceInitialized = true;
		} catch (Exception e) {
			// Any exception leaves the flag false so the next load retries; the exception itself
			// is not passed to the log.
			ironSourceInitialized = false;
			DLog.e("NGAds_IronSourceSDK_init failed!");
		}

	}

	private static h createRewardedVideoListener() {
		return new h() {

			@Override
			public void onRewardedVideoAdLoadSuccess(String instanceId) {
				// A null or empty instance id makes getAdData return null before any lookup.
				// Events with no created adapter for their AdBase are dropped.
				AdBase ad = getAdData("video", instanceId);

				AdAdapter adAdapter = AdManager.getInstance().getCreatedAdAdapter(
						ad);
				if (adAdapter != null) {
					adAdapter.loading = false;
					adAdapter.ready = true;
					adAdapter.adsListener.onAdLoadSucceeded(ad);
				}
			}

			@Override
			public void onRewardedVideoAdLoadFailed(String instanceId, c_2 error) {
				AdBase ad = getAdData("video", instanceId);

				AdAdapter adAdapter = AdManager.getInstance().getCreatedAdAdapter(
						ad);
				if (adAdapter != null) {
					adAdapter.loading = false;
					adAdapter.ready = false;
					// The message joins error.a() and error.b() with an underscore; a fixed text
					// is used when no error object is given.
					if (error != null)
						adAdapter.adsListener.onAdError(ad, error.a() + "_"
								+ error.b(), null);
					else
						adAdapter.adsListener.onAdError(ad,
								"ironSource load error!", null);
				}
			}

			@Override
			public void onRewardedVideoAdOpened(String instanceId) {
				DLog.d("InronSrc-onRewardedVideoAdOpened");
				AdBase ad = getAdData("video", instanceId);
				AdAdapter adAdapter = AdManager.getInstance().getCreatedAdAdapter(
						ad);
				if (adAdapter != null) {
					adAdapter.adsListener.onAdShow(ad);
					// Opening clears both flags, so the ad is not reported ready again until a new
					// load succeeds.
					adAdapter.loading = false;
					adAdapter.ready = false;
				}
			}

			@Override
			public void onRewardedVideoAdClosed(String instanceId) {
				DLog.d("InronSrc-onRewardedVideoAdClosed");
				AdBase ad = getAdData("video", instanceId);
				AdAdapter adAdapter = AdManager.getInstance().getCreatedAdAdapter(
						ad);
				if (adAdapter != null) {
					adAdapter.adsListener.onAdClosed(ad);
				}
			}

			@Override
			public void onRewardedVideoAdShowFailed(String instanceId, c_2 error) {

				DLog.d("InronSrc-onRewardedVideoAdShowFailed");
				AdBase ad = getAdData("video", instanceId);
				AdAdapter adAdapter = AdManager.getInstance().getCreatedAdAdapter(
						ad);
				if (adAdapter != null) {
					adAdapter.loading = false;
					adAdapter.ready = false;
					if (error != null)
						adAdapter.adsListener.onAdError(ad, error.a() + "_"
								+ error.b(), null);
					else
						adAdapter.adsListener.onAdError(ad, "show ad error!", null);
				}
			}

			@Override
			public void onRewardedVideoAdClicked(String instanceId) {
				DLog.d("InronSrc-onRewardedVideoAdClicked");
				AdBase ad = getAdData("video", instanceId);
				AdAdapter adAdapter = AdManager.getInstance().getCreatedAdAdapter(
						ad);
				if (adAdapter != null) {
					adAdapter.adsListener.onAdClicked(ad);
				}
			}

			@Override
			public void onRewardedVideoAdRewarded(String instanceId) {
				DLog.d("InronSrc-onRewardedVideoAdRewarded");
				AdBase ad = getAdData("video", instanceId);
				AdAdapter adAdapter = AdManager.getInstance().getCreatedAdAdapter(
						ad);
				if (adAdapter == null) {
					return;
				}
				// The reward reaches adsListener only when the adapter's needRewarded flag is set.
				if (((VideoAdAdapter) adAdapter).needRewarded) {
					adAdapter.adsListener.onRewarded(ad);
				}
			}

		};

	}

	private static g createInterstitialListener() {
		// Mirrors the rewarded listener but looks up with type "interstitial", so one instance id
		// can map to a different AdBase for each ad type.
		return new g() {

			@Override
			public void onInterstitialAdReady(String instanceId) {
				AdBase ad = getAdData("interstitial", instanceId);

				AdAdapter adAdapter = AdManager.getInstance().getCreatedAdAdapter(
						ad);
				if (adAdapter != null) {
					adAdapter.loading = false;
					adAdapter.ready = true;
					adAdapter.adsListener.onAdLoadSucceeded(ad);
				}
			}

			@Override
			public void onInterstitialAdLoadFailed(String instanceId,
					c_2 error) {
				AdBase ad = getAdData("interstitial", instanceId);

				AdAdapter adAdapter = AdManager.getInstance().getCreatedAdAdapter(
						ad);
				if (adAdapter != null) {
					adAdapter.loading = false;
					adAdapter.ready = false;
					if (error != null)
						adAdapter.adsListener.onAdError(ad, error.a() + "_"
								+ error.b(), null);
					else
						adAdapter.adsListener.onAdError(ad,
								"ironSource load error!", null);
				}
			}

			@Override
			public void onInterstitialAdOpened(String instanceId) {
				AdBase ad = getAdData("interstitial", instanceId);
				AdAdapter adAdapter = AdManager.getInstance().getCreatedAdAdapter(
						ad);
				if (adAdapter != null) {
					adAdapter.adsListener.onAdShow(ad);
					// Unlike the video open handler, loading is left unchanged here; only ready is
					// cleared.
					adAdapter.ready = false;
				}
			}

			@Override
			public void onInterstitialAdClosed(String instanceId) {
				AdBase ad = getAdData("interstitial", instanceId);
				AdAdapter adAdapter = AdManager.getInstance().getCreatedAdAdapter(
						ad);
				if (adAdapter != null) {
					adAdapter.adsListener.onAdClosed(ad);
				}
			}

			@Override
			public void onInterstitialAdShowFailed(String instanceId,
					c_2 error) {
				AdBase ad = getAdData("interstitial", instanceId);
				AdAdapter adAdapter = AdManager.getInstance().getCreatedAdAdapter(
						ad);
				if (adAdapter != null) {
					adAdapter.loading = false;
					adAdapter.ready = false;
					if (error != null)
						adAdapter.adsListener.onAdError(ad, error.a() + "_"
								+ error.b(), null);
					else
						adAdapter.adsListener.onAdError(ad,
								"ironSource interstitial show error!", null);
				}
			}

			@Override
			public void onInterstitialAdClicked(String instanceId) {
				AdBase ad = getAdData("interstitial", instanceId);
				AdAdapter adAdapter = AdManager.getInstance().getCreatedAdAdapter(
						ad);
				if (adAdapter != null) {
					adAdapter.adsListener.onAdClicked(ad);
				}
			}

		};

	}

	/**
	 * Forwarded only after a successful init; exceptions are logged rather than thrown, so the
	 * caller's lifecycle handling goes on.
	 */
	public static void onResume(Activity activity) {
		try {
			if (ironSourceInitialized) {
				ae.a(activity);
			}
		} catch (Exception e) {
			DLog.e(e);
		}
	}

	public static void onPause(Activity activity) {
		try {
			if (ironSourceInitialized) {
				ae.b(activity);
			}
		} catch (Exception e) {
			DLog.e(e);
		}
	}

	// the instance id is the second "_"-separated part of the ad id
	public static String parseInstanceId(String adId) {
		// For example, "ironsrc_7_main" splits into ironsrc, 7 and main and returns "7". "abc" has
		// one part and returns null, as do null and empty input.
		if (TextUtils.isEmpty(adId)) {
			return null;
		}

		String instanceId = null;
		String[] parts = adId.split("_");
		if (parts.length >= 2) {
			instanceId = parts[1];
		}
		return instanceId;
	}

	protected static AdBase getAdData(String type, String instanceId) {
		if (DLog.isDebug()) {
			DLog.d("NGAds_IronsrcSdk_getAdData_instanceId: " + instanceId);
		}
		if (TextUtils.isEmpty(instanceId)) {
			return null;
		}

		// For instance "7" and type "video", the string "ironsrc7video" is hashed with
		// String.hashCode, and that int is the key into adDatas_AdIds.
		String hashcodeKey = "ironsrc" + instanceId + type;
		return AdConfigService.getInstance().adDatas_AdIds.get(hashcodeKey
				.hashCode());
	}
}
