// Stand-in for the Vungle SDK's ad settings: the ad size.
package com.vungle.warren;

public class AdConfig {
    /**
     * Only VUNGLE_MREC here; Vungle's AdSize also has VUNGLE_DEFAULT.
     */
    public enum AdSize { VUNGLE_MREC }

    private AdSize adSize;

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }
}
