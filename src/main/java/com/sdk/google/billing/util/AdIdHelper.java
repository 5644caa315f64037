/*
 * Wraps two Play services queries. fetchAdId starts a new thread on every call, because
 * getAdvertisingIdInfo blocks and must not run on the main thread. A failure, such as Play
 * services being missing, is logged and the callback is skipped, so callers must not wait for it.
 */
package com.sdk.google.billing.util;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Play services checks: availability, and the advertising id, read off the main thread.
 */
public class AdIdHelper {

    public static boolean isGooglePlayServicesAvailable(Context context) {
        // Only SUCCESS counts; states such as an update being required give false.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * The callback runs on a background thread, and only when an id was read.
     */
    public static void fetchAdId(final Context context, final AdIdCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onAdIdLoaded(AdvertisingIdClient.getAdvertisingIdInfo(context).getId());
                } catch (Exception e) {
                    Logger.error("AdIdHelper", "advertising id unavailable: " + e);
                }
            }
        }).start();
    }

    public interface AdIdCallback {
        void onAdIdLoaded(String adId);
    }
}
