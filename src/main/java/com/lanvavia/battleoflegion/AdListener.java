/*
 * Base class of no-op callbacks covering an ad's life from load start through show, click, reward
 * and close. AdManager extends it to stamp load times on the AdBase before forwarding each event
 * to the SDK's listener.
 */
package com.lanvavia.battleoflegion;

import com.lanvavia.battleoflegion.ads.model.AdBase;

/**
 * Ad events from the adapters. Every method does nothing here; a listener overrides those it needs.
 */
public class AdListener {
    public void onAdStartLoad(AdBase adBase) {
    }

    public void onAdLoadSucceeded(AdBase adBase) {
    }

    public void onAdNoFound(AdBase adBase) {
    }

    public void onAdError(AdBase adBase, String msg, Exception e) {
    }

    public void onAdShow(AdBase adBase) {
    }

    public void onAdClicked(AdBase adBase) {
    }

    public void onRewarded(AdBase adBase) {
    }

    public void onAdClosed(AdBase adBase) {
    }
}
