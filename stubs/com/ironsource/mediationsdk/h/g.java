// Stand-in for the IronSource SDK's interstitial listener (obfuscated name); every callback
// carries the instance id.
package com.ironsource.mediationsdk.h;

import com.ironsource.mediationsdk.e.c_2;

public interface g {
    void onInterstitialAdReady(String instanceId);

    void onInterstitialAdLoadFailed(String instanceId, c_2 error);

    void onInterstitialAdOpened(String instanceId);

    void onInterstitialAdClosed(String instanceId);

    void onInterstitialAdShowFailed(String instanceId, c_2 error);

    void onInterstitialAdClicked(String instanceId);
}
