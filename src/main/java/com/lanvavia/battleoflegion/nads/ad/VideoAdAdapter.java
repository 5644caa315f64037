/*
 * Video adapters add a page-tagged show; AdManager sets needRewarded before every show it makes.
 */
package com.lanvavia.battleoflegion.nads.ad;

public abstract class VideoAdAdapter extends AdAdapter {
    /**
     * Set by a rewarded show; the network's reward is passed on only then.
     */
    public boolean needRewarded = false;

    public abstract void show(String page);
}
