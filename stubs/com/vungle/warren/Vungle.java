// Stand-in for the Vungle SDK's entry class: a plain ad network. init accepts an app id of letters,
// digits, "-" and "_"; loads succeed once it is set up; a play runs a loaded ad through (start, reward,
// end). Every result reaches the given callback on the main thread.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vungle.warren.error.VungleException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class Vungle {
    public enum Consent { OPTED_IN, OPTED_OUT }

    static Context context;
    static Consent consent;
    private static final Set<String> loaded = Collections.synchronizedSet(new HashSet<String>());

    private Vungle() {
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void updateConsentStatus(Consent status, String consentMessageVersion) {
        // The consent message version is dropped in this stub; Vungle keeps it along with the
        // status.
        consent = status;
    }

    public static void init(final String appId, final Context appContext, final InitCallback callback) {
        post(new Runnable() {
            public void run() {
                if (appId == null || !appId.matches("[A-Za-z0-9_-]+")) {
                    callback.onError(new VungleException("invalid app id: " + appId));
                    return;
                }
                context = appContext;
                callback.onSuccess();
            }
        });
    }

    /** True once init has succeeded. */
    public static boolean isInitialized() {
        return context != null;
    }

    public static void loadAd(final String placementId, final LoadAdCallback callback) {
        post(new Runnable() {
            public void run() {
                if (context == null) {
                    callback.onError(placementId, new VungleException("Vungle is not initialized"));
                    return;
                }
                // Any placement id loads here; Vungle reports an error for a placement that the
                // app's configuration does not contain.
                loaded.add(placementId);
                callback.onAdLoad(placementId);
            }
        });
    }

    public static boolean canPlayAd(String placementId) {
        return loaded.contains(placementId);
    }

    public static void playAd(final String placementId, AdConfig config, final PlayAdCallback callback) {
        post(new Runnable() {
            public void run() {
                if (!loaded.remove(placementId)) {
                    callback.onError(placementId, new VungleException("no ad loaded for " + placementId));
                    return;
                }
                callback.onAdStart(placementId);
                // The reward callback fires for every placement here, while Vungle sends it only
                // for rewarded placements.
                callback.onAdRewarded(placementId);
                callback.onAdEnd(placementId, true, false);
                callback.onAdEnd(placementId);
            }
        });
    }

    /**
     * The loaded ad of the placement as a native ad, or null when none is loaded.
     */
    public static VungleNativeAd getNativeAd(final String placementId, AdConfig config, final PlayAdCallback callback) {
        if (!loaded.remove(placementId)) {
            return null;
        }
        post(new Runnable() {
            public void run() {
                callback.onAdStart(placementId);
            }
        });
        return new VungleNativeAd(context, placementId, callback);
    }
}
