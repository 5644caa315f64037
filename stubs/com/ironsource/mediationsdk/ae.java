// Stand-in for the IronSource mediation SDK's entry class, under the obfuscated names the app
// calls: a plain ad network. Loads succeed once the ad unit is set up; a show plays a loaded ad
// through (open, reward, close). Every result reaches the registered listeners on the main thread.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.e.c_2;
import com.ironsource.mediationsdk.h.g;
import com.ironsource.mediationsdk.h.h;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public final class ae {
    /** Ad units. */
    public enum a_2 { REWARDED_VIDEO, INTERSTITIAL }

    private static h videoListener;
    private static g interstitialListener;
    private static final Set<a_2> units = Collections.synchronizedSet(EnumSet.noneOf(a_2.class));
    private static final Set<String> videos = Collections.synchronizedSet(new HashSet<String>());
    private static final Set<String> interstitials = Collections.synchronizedSet(new HashSet<String>());

    private ae() {
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Registers the rewarded video listener. */
    public static void a(h listener) {
        videoListener = listener;
    }

    /** Registers the interstitial listener. */
    public static void a(g listener) {
        interstitialListener = listener;
    }

    /** Sets up one ad unit for the app key. */
    public static void a(Activity activity, String appKey, a_2 unit) {
        units.add(unit);
    }

    /** onResume; a plain network has nothing to resume. */
    public static void a(Activity activity) {
    }

    /** onPause; nothing to pause. */
    public static void b(Activity activity) {
    }

    /** Loads a rewarded video for the instance. */
    public static void a(final String instanceId) {
        post(new Runnable() {
            public void run() {
                if (videoListener == null) {
                    return;
                }
                if (!units.contains(a_2.REWARDED_VIDEO)) {
                    videoListener.onRewardedVideoAdLoadFailed(instanceId, new c_2(508, "init not called"));
                    return;
                }
                videos.add(instanceId);
                videoListener.onRewardedVideoAdLoadSuccess(instanceId);
            }
        });
    }

    /** Shows the instance's rewarded video. */
    public static void b(final String instanceId) {
        post(new Runnable() {
            public void run() {
                if (videoListener == null) {
                    return;
                }
                if (!videos.remove(instanceId)) {
                    videoListener.onRewardedVideoAdShowFailed(instanceId, new c_2(509, "No ads to show"));
                    return;
                }
                videoListener.onRewardedVideoAdOpened(instanceId);
                videoListener.onRewardedVideoAdRewarded(instanceId);
                videoListener.onRewardedVideoAdClosed(instanceId);
            }
        });
    }

    /** Loads an interstitial for the instance. */
    public static void c(final String instanceId) {
        post(new Runnable() {
            public void run() {
                if (interstitialListener == null) {
                    return;
                }
                if (!units.contains(a_2.INTERSTITIAL)) {
                    interstitialListener.onInterstitialAdLoadFailed(instanceId, new c_2(508, "init not called"));
                    return;
                }
                interstitials.add(instanceId);
                interstitialListener.onInterstitialAdReady(instanceId);
            }
        });
    }

    /** Shows the instance's interstitial. */
    public static void d(final String instanceId) {
        post(new Runnable() {
            public void run() {
                if (interstitialListener == null) {
                    return;
                }
                if (!interstitials.remove(instanceId)) {
                    interstitialListener.onInterstitialAdShowFailed(instanceId, new c_2(509, "No ads to show"));
                    return;
                }
                interstitialListener.onInterstitialAdOpened(instanceId);
                interstitialListener.onInterstitialAdClosed(instanceId);
            }
        });
    }
}
