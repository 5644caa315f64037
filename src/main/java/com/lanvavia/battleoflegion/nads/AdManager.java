/*
 * Keeps one adapter per distinct network, type and ad id, created from AdConfigService's ad list
 * and reused across loads. loadAds binds each config entry and the internal listener to its
 * adapter, then starts loading every idle adapter; show and ready queries scan adapters in
 * creation order. Adapters report back through adsListener, which stamps times on the AdBase and
 * forwards to the listener from the latest loadAds. The map is guarded by this object's lock, and
 * loops run over copies, so adapter calls happen outside the lock.
 */
package com.lanvavia.battleoflegion.nads;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lanvavia.battleoflegion.AdListener;
import com.lanvavia.battleoflegion.ads.model.AdBase;
import com.lanvavia.battleoflegion.nads.ad.AdAdapter;
import com.lanvavia.battleoflegion.nads.ad.InterstitialAdAdapter;
import com.lanvavia.battleoflegion.nads.ad.NativeAdAdapter;
import com.lanvavia.battleoflegion.nads.ad.VideoAdAdapter;
import com.lanvavia.battleoflegion.nads.ad.ironsource.IronSourceInterstitial;
import com.lanvavia.battleoflegion.nads.ad.ironsource.IronSourceVideo;
import com.lanvavia.battleoflegion.nads.ad.vungle.VungleNative;
import com.lanvavia.battleoflegion.nads.ad.vungle.VungleSDK;
import com.lanvavia.battleoflegion.nads.ad.vungle.VungleVideo;
import com.lanvavia.battleoflegion.nads.model.AdsData;
import com.lanvavia.battleoflegion.nads.service.AdConfigService;
import com.zenratra.utils.DLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One adapter per configured ad (network, type and ad id), created on the first load and kept.
 */
public class AdManager {
    private static final AdManager instance = new AdManager();
    /**
     * LinkedHashMap keeps insertion order, which decides which ready adapter getReadyAdapter
     * returns first.
     */
    private final Map<String, AdAdapter> adapters = new LinkedHashMap<String, AdAdapter>();
    /**
     * Replaced on each loadAds call; it starts as a no-op, so events arriving earlier go nowhere.
     */
    private AdListener listener = new AdListener();

    public static AdManager getInstance() {
        return instance;
    }

    private static String key(AdBase ad) {
        // Example: vungle, video and ad id X give vungle|video|X. An entry with the same three
        // fields reuses its adapter on later loads; a changed ad id creates a new adapter, and the
        // old one stays in the map.
        return ad.name + "|" + ad.type + "|" + ad.adId;
    }

    public synchronized AdAdapter getCreatedAdAdapter(AdBase ad) {
        // Takes the lock like every reader of the map; a null ad or an unknown key gives null.
        return ad == null ? null : adapters.get(key(ad));
    }

    private synchronized List<AdAdapter> createdAdapters() {
        // A copy, so callers can iterate without holding the lock.
        return new ArrayList<AdAdapter>(adapters.values());
    }

    /**
     * Only four pairs are known: ironsrc video or interstitial, and vungle video or native.
     * Anything else gives null, which loadAds logs and skips.
     */
    private static AdAdapter create(String name, String type) {
        if ("ironsrc".equals(name)) {
            return "video".equals(type) ? new IronSourceVideo() : "interstitial".equals(type) ? new IronSourceInterstitial() : null;
        }
        if ("vungle".equals(name)) {
            return "video".equals(type) ? new VungleVideo() : "native".equals(type) ? new VungleNative() : null;
        }
        return null;
    }

    /**
     * Creates the adapters the config asks for, starts Vungle, and loads every adapter that is
     * neither ready nor loading.
     */
    public void loadAds(Context context, AdListener adListener) {
        // Set even when there is no config, so existing adapters report to the newest listener.
        listener = adListener;
        // With no parsed config there is nothing to create, and Vungle is not started.
        if (AdConfigService.getInstance().allAdDatas == null) {
            return;
        }
        synchronized (this) {
            // SparseArray is walked by index, which covers every type group.
            for (int i = 0; i < AdConfigService.getInstance().allAdDatas.size(); i++) {
                for (AdsData ad : AdConfigService.getInstance().allAdDatas.valueAt(i)) {
                    AdAdapter adapter = adapters.get(key(ad));
                    if (adapter == null) {
                        adapter = create(ad.name, ad.type);
                        if (adapter == null) {
                            DLog.d("NGAds_AdManager unknown ad " + ad.name + " " + ad.type);
                            continue;
                        }
                        // Each native adapter gets its own FrameLayout once, built from this
                        // context; showNative later attaches it to an activity.
                        if (adapter instanceof NativeAdAdapter) {
                            ((NativeAdAdapter) adapter).adLayout = new FrameLayout(context);
                        }
                        adapters.put(key(ad), adapter);
                    }
                    // Rebinding on every load makes the adapter use the newest config entry, so
                    // the times adsListener stamps land on that entry.
                    adapter.adData = ad;
                    adapter.adsListener = adsListener;
                }
            }
        }
        // Runs outside the lock, after every adapter exists and before any load starts.
        VungleSDK.initAd();
        for (AdAdapter adapter : createdAdapters()) {
            load(adapter);
        }
    }

    private void load(AdAdapter adapter) {
        // Skips adapters that are ready or mid-load. loading is set before loadAd, so a
        // synchronous callback that clears it is not overwritten afterwards.
        if (!adapter.ready && !adapter.loading) {
            adapter.loading = true;
            adapter.loadAd();
        }
    }

    /**
     * Loads the created adapters of one type and network, e.g. once the network is set up.
     */
    public void cache(String type, String name) {
        // Matches the config's type against the adapter's own network name; only adapters created
        // by an earlier loadAds are checked. type and name must not be null.
        for (AdAdapter adapter : createdAdapters()) {
            if (type.equals(adapter.adData.type) && name.equals(adapter.getName())) {
                load(adapter);
            }
        }
    }

    /**
     * The first created adapter of the type that is ready, or null.
     */
    public AdAdapter getReadyAdapter(String type) {
        for (AdAdapter adapter : createdAdapters()) {
            // Readiness is asked per ad id, so a network with several placements can answer for
            // this one.
            if (type.equals(adapter.adData.type) && adapter.isReady(adapter.adData.adId)) {
                return adapter;
            }
        }
        return null;
    }

    public boolean showVideo(String page) {
        // Every video shown through here is rewarded: needRewarded is set before show, so a reward
        // reported during the show is passed on. The cast relies on video adapters extending
        // VideoAdAdapter.
        AdAdapter adapter = getReadyAdapter("video");
        if (adapter == null) {
            return false;
        }
        ((VideoAdAdapter) adapter).needRewarded = true;
        ((VideoAdAdapter) adapter).show(page);
        return true;
    }

    public boolean showInterstitial(String page) {
        // The cast below relies on interstitial adapters extending InterstitialAdAdapter.
        AdAdapter adapter = getReadyAdapter("interstitial");
        if (adapter == null) {
            return false;
        }
        ((InterstitialAdAdapter) adapter).show(page);
        return true;
    }

    /**
     * Binds the ready native ad into its layout, which is put on the activity's content first.
     */
    public boolean showNative(Activity activity, String page) {
        // A null result casts without error and is caught by the check below.
        NativeAdAdapter adapter = (NativeAdAdapter) getReadyAdapter("native");
        if (adapter == null || activity == null) {
            return false;
        }
        // The layout is added only while it has no parent, so repeated shows reuse it; once
        // attached to one activity it is not moved to another.
        if (adapter.adLayout.getParent() == null) {
            // WRAP_CONTENT both ways sizes the layout to the bound ad view.
            activity.addContentView(adapter.adLayout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        adapter.bindView(page);
        return true;
    }

    /**
     * Ends each shown native ad through the ad's own finish call; its end callback takes the
     * ad's view off and lets the adapter load again.
     */
    public void hideNative() {
        for (AdAdapter adapter : createdAdapters()) {
            // Only VungleNative adapters holding a native ad object are ended; other adapters are
            // left alone.
            if (adapter instanceof VungleNative && ((VungleNative) adapter).vungleNativeAd != null) {
                ((VungleNative) adapter).vungleNativeAd.b();
            }
        }
    }

    /**
     * Stamps the ad's load times and hands each event on to the SDK's listener.
     */
    private final AdListener adsListener = new AdListener() {
        @Override
        public void onAdStartLoad(AdBase adBase) {
            // Wall-clock ms are written into the AdBase itself, the config entry, so a later read
            // sees the latest attempt.
            adBase.adStartLoadTime = System.currentTimeMillis();
            listener.onAdStartLoad(adBase);
        }

        @Override
        public void onAdLoadSucceeded(AdBase adBase) {
            adBase.adLoadedTime = System.currentTimeMillis();
            listener.onAdLoadSucceeded(adBase);
        }

        @Override
        public void onAdError(AdBase adBase, String msg, Exception e) {
            adBase.lastLoadFailedTime = System.currentTimeMillis();
            listener.onAdError(adBase, msg, e);
        }

        @Override
        public void onAdShow(AdBase adBase) {
            // Show, click, reward and close pass through unchanged. onAdNoFound is not overridden,
            // so an adapter reporting it reaches only this no-op.
            listener.onAdShow(adBase);
        }

        @Override
        public void onAdClicked(AdBase adBase) {
            listener.onAdClicked(adBase);
        }

        @Override
        public void onRewarded(AdBase adBase) {
            listener.onRewarded(adBase);
        }

        @Override
        public void onAdClosed(AdBase adBase) {
            listener.onAdClosed(adBase);
        }
    };
}
