/*
 * Native adapters have no show call; they render into a layout that AdManager creates and
 * attaches.
 */
package com.lanvavia.battleoflegion.nads.ad;

import android.view.ViewGroup;

public abstract class NativeAdAdapter extends AdAdapter {
    /**
     * The layout bindView puts the ad's view into.
     */
    public ViewGroup adLayout;

    public abstract void bindView(String page);
}
