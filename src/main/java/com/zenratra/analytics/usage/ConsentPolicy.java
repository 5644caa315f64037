/*
 * Decides whether consent is still needed, using a region flag that is read from the app cache and
 * then kept.
 */
package com.zenratra.analytics.usage;

import com.zenratra.core.plugin.AppInitializer;
import com.zenratra.core.plugin.GdprConfig;

public class ConsentPolicy {

    private static int euState = -1;


    public static boolean needsConsent() {
        if (euState == -1)
            euState = AppInitializer.cache.getInt("is_eu");

        switch (euState) {
            case 0:
                return false;
            case 1:
                // For region flag 1, a consent status other than -1 means the live agreement
                // decides; otherwise the stored agree_policy value decides.
                return (GdprConfig.consentStatus != -1)? !GdprConfig.agreePolicy : !AppInitializer.cache.getBoolean("agree_policy");
            // Any region value other than 0 or 1 requires consent.
            default:
            return true;
        }

    }


}
