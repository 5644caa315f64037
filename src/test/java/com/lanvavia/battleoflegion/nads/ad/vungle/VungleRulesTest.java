/*
 * Checks VungleSDK's placement-id parsing and config lookup, and the limit on init retries. The
 * init rules are read from static fields on VungleSDK, so each step's outcome is whatever state
 * the step before it left.
 */
package com.lanvavia.battleoflegion.nads.ad.vungle;

import android.os.Looper;

import com.lanvavia.battleoflegion.AdsTestBase;
import com.lanvavia.battleoflegion.nads.service.AdConfigService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VungleRulesTest extends AdsTestBase {

    @Test
    public void thePlacementIsAllAfterTheFirstUnderscoreAndKeysTheConfiguredAd() {
        // The placement is everything after the first underscore: "a_b_c" keeps "b_c", and "x_"
        // gives "".
        assertEquals("ABC", VungleSDK.extractPlacementId("vungle_ABC"));
        assertEquals("b_c", VungleSDK.extractPlacementId("a_b_c"));
        assertEquals("", VungleSDK.extractPlacementId("x_"));
        // A leading underscore, no underscore or an empty id gives null rather than a placement.
        assertNull(VungleSDK.extractPlacementId("_abc"));
        assertNull(VungleSDK.extractPlacementId("abc"));
        assertNull(VungleSDK.extractPlacementId(""));

        AdConfigService.getInstance().loadConfig("{\"ads\":[{\"name\":\"vungle\",\"type\":\"native\",\"adid\":\"vungle_M_1\"}]}");
        // The lookup compares the whole tail, so "M_1" finds "vungle_M_1" while "M" does not; the
        // type must match too, and a null placement finds nothing.
        assertEquals("vungle_M_1", VungleSDK.findAdBase("native", "M_1").adId);
        assertNull(VungleSDK.findAdBase("video", "M_1"));
        assertNull(VungleSDK.findAdBase("native", "M"));
        assertNull(VungleSDK.findAdBase("native", null));
    }

    @Test
    public void initStopsAfterThreeFailures() throws Exception {
        AdConfigService.getInstance().vungleAppId = "";
        // With an empty app id, initAd returns without initialising.
        VungleSDK.initAd();
        assertFalse(VungleSDK.isVungleInitialized);

        AdConfigService.getInstance().vungleAppId = "bad id";
        VungleSDK.initAd();
        // A bad id fails and is retried until three failures are counted.
        waitFor(() -> VungleSDK.failedInitCount == 3);
        // Running any retries still posted to the main looper shows the count stays at three.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, VungleSDK.failedInitCount);
        assertFalse(VungleSDK.isVungleInitialized);

        AdConfigService.getInstance().vungleAppId = "good";
        // Once three failures are counted, even a new app id does not initialise, because the
        // count is not reset.
        VungleSDK.initAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(VungleSDK.isVungleInitialized);
    }
}
