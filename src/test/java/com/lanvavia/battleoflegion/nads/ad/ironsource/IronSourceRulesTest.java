/*
 * Checks two IronSourceSDK rules: how an instance id is cut out of an ad id and matched against
 * the loaded config, and when the rewarded callback reaches the AdListener. Both tests first load
 * JSON config into the AdConfigService singleton, so lookups and loading see only the ads given
 * there. The second test drives AdManager from the base class's activity and polls listener events
 * collected from callback threads.
 */
package com.lanvavia.battleoflegion.nads.ad.ironsource;

import com.lanvavia.battleoflegion.AdListener;
import com.lanvavia.battleoflegion.AdsTestBase;
import com.lanvavia.battleoflegion.ads.model.AdBase;
import com.lanvavia.battleoflegion.nads.AdManager;
import com.lanvavia.battleoflegion.nads.ad.VideoAdAdapter;
import com.lanvavia.battleoflegion.nads.service.AdConfigService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class IronSourceRulesTest extends AdsTestBase {

    @Test
    public void theInstanceIdIsTheSecondPartAndKeysTheConfiguredAd() {
        // As these asserts show, the id is the second underscore-separated part: "a_5_b" gives
        // "5", adjacent underscores give "", and a string with no second part gives null.
        assertEquals("5", IronSourceSDK.parseInstanceId("a_5_b"));
        assertEquals("", IronSourceSDK.parseInstanceId("a__b"));
        assertNull(IronSourceSDK.parseInstanceId("a_"));
        assertNull(IronSourceSDK.parseInstanceId("abc"));
        assertNull(IronSourceSDK.parseInstanceId(""));

        AdConfigService.getInstance().loadConfig("{\"ads\":[{\"name\":\"ironsrc\",\"type\":\"video\",\"adid\":\"ironsrc_5_x\"},"
                + "{\"name\":\"ironsrc\",\"type\":\"interstitial\",\"adid\":\"ironsrc_5\"}]}");
        // assertSame shows getAdData returns the configured object itself, found in allAdDatas
        // under the type string's hashCode by the instance id parsed from its adid.
        assertSame(AdConfigService.getInstance().allAdDatas.get("video".hashCode()).get(0), IronSourceSDK.getAdData("video", "5"));
        assertEquals("ironsrc_5", IronSourceSDK.getAdData("interstitial", "5").adId);
        // "ironsrc_5_x" parses to "5", so the longer tail "5_x" matches nothing; the whole tail is
        // not the key.
        assertNull(IronSourceSDK.getAdData("video", "5_x"));
        // No configured adid parses to an empty id, so "" finds nothing.
        assertNull(IronSourceSDK.getAdData("video", ""));
    }

    @Test
    public void theRewardIsPassedOnOnlyForARewardedShow() throws Exception {
        // The config carries a key under adnet and one video ad with instance id 7, so loadAds has
        // a network and an ad to load.
        AdConfigService.getInstance().loadConfig("{\"adnet\":{\"ironsrc\":\"key\"},"
                + "\"ads\":[{\"name\":\"ironsrc\",\"type\":\"video\",\"adid\":\"ironsrc_7\"}]}");
        // Callbacks may arrive on other threads while waitFor reads the size, hence a
        // copy-on-write list.
        final List<String> heard = new CopyOnWriteArrayList<>();
        AdManager.getInstance().loadAds(activity, new AdListener() {
            public void onAdShow(AdBase ad) {
                heard.add("show");
            }

            public void onRewarded(AdBase ad) {
                heard.add("reward");
            }

            public void onAdClosed(AdBase ad) {
                heard.add("close");
            }
        });
        waitFor(() -> AdManager.getInstance().getReadyAdapter("video") != null);
        ((VideoAdAdapter) AdManager.getInstance().getReadyAdapter("video")).show("p");
        waitFor(() -> heard.size() == 2);

        // The first ad was used up by its show, so a new video is cached from the same network
        // before the second show.
        AdManager.getInstance().cache("video", "ironsrc");
        // showVideo is retried by waitFor until it returns true, that is, until the cached ad is
        // ready to show.
        waitFor(() -> AdManager.getInstance().showVideo("p"));
        waitFor(() -> heard.size() == 5);
        // Only the show started through showVideo adds "reward", placed between its show and
        // close.
        assertEquals(Arrays.asList("show", "close", "show", "reward", "close"), heard);
    }
}
