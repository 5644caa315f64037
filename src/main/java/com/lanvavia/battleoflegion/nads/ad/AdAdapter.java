/*
 * Base of every network adapter. loadAd starts a load; isReady answers for the whole adapter or
 * for one ad id; getName gives the network name that AdManager.cache matches.
 */
package com.lanvavia.battleoflegion.nads.ad;

import com.lanvavia.battleoflegion.AdListener;
import com.lanvavia.battleoflegion.ads.model.AdBase;

/**
 * One network's ad of one type. AdManager gives it adData and adsListener; the network's callbacks
 * set loading and ready.
 */
public abstract class AdAdapter {
    public AdBase adData;
    public AdListener adsListener;
    /**
     * AdManager.load sets this before loadAd and skips adapters that are loading or ready.
     */
    public boolean loading = false;
    public boolean ready = false;

    public abstract void loadAd();

    public abstract boolean isReady();

    /**
     * Networks that check readiness per placement override this.
     */
    public boolean isReady(String adId) {
        return isReady();
    }

    public abstract String getName();
}
