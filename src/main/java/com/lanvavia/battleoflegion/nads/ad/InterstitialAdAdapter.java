/*
 * Adds a page-tagged show; AdManager casts ready interstitial adapters to this type.
 */
package com.lanvavia.battleoflegion.nads.ad;

public abstract class InterstitialAdAdapter extends AdAdapter {
    public abstract void show(String page);
}
