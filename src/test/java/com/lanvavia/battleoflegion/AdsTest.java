package com.lanvavia.battleoflegion;

import android.view.ViewGroup;

import com.lanvavia.battleoflegion.nads.AdManager;
import com.lanvavia.battleoflegion.nads.ad.NativeAdAdapter;
import com.sollatro.app.ad.AdApi;
import com.sollatro.app.ad.AdSdkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdsTest extends AdsTestBase {

    private static boolean ready(String type) {
        return AdManager.getInstance().getReadyAdapter(type) != null;
    }

    /** J5: the game starts the ads, which load from the cloud config, then shows them and hears back. */
    @Test
    public void theGameShowsItsAdsAndHearsEachEvent() throws Exception {
        cache.putLong("update_data_time", -1);
        AdApi.registerGlobalOnShowCallback("onShow");
        AdApi.initGlobalAdMgr();
        waitFor(() -> ready("video") && ready("interstitial") && ready("native"));
        assertTrue(AdApi.checkGlobalVideoAd("home"));
        assertTrue(AdApi.checkGlobalInterAd("home"));

        AdApi.showGlobalVideoAd("home", "u1", "coins", 5, "t1", "onReward");
        waitFor(() -> calls().size() == 3);
        assertEquals(Arrays.asList("onShow 0 t1", "onReward 0 t1", "onShow 103 t1"), calls());

        AdApi.showGlobalInterAd("level", 1);
        waitFor(() -> calls().size() == 5);
        assertEquals(Arrays.asList("onShow 0 t1", "onShow 103 t1"), calls().subList(3, 5));
        // The interstitial closed itself; the game's hide after it only logs.
        AdApi.hideGlobalInterAd();

        NativeAdAdapter mrec = (NativeAdAdapter) AdManager.getInstance().getReadyAdapter("native");
        mrec.bindView("menu");
        assertEquals(1, mrec.adLayout.getChildCount());
        assertEquals("menu", mrec.adData.page);
        assertEquals("onShow 0 t1", calls().get(5));
    }

    /** With no ad ready the game hears 105, and the checks reload at most once in 30 s. */
    @Test
    public void withNoAdTheGameHears105AndReloadsAtMostEvery30s() throws Exception {
        AdApi.registerGlobalOnShowCallback("onShow");
        AdApi.initGlobalAdMgr();
        AdApi.showGlobalVideoAd("home", "u1", "coins", 5, "t2", "onReward");
        assertEquals(Collections.singletonList("onShow 105 t2"), calls());

        assertFalse(AdApi.checkGlobalInterAd("home"));
        assertFalse(AdApi.checkGlobalVideoAd("home"));
        // Moving the last load back stands for time passing: at 20 s no load, at 31 s one.
        java.lang.reflect.Field last = AdSdkManager.class.getDeclaredField("lastAdLoadTime");
        last.setAccessible(true);
        last.setLong(AdSdkManager.getInstance(), last.getLong(AdSdkManager.getInstance()) - 20000);
        assertFalse(AdApi.checkGlobalVideoAd("home"));
        last.setLong(AdSdkManager.getInstance(), last.getLong(AdSdkManager.getInstance()) - 11000);
        assertFalse(AdApi.checkGlobalVideoAd("home"));
        waitFor(() -> loads() == 2);
        Thread.sleep(200);
        assertEquals(2, loads());
    }

    private static long loads() {
        return ShadowLog.getLogsForTag("YFSdkManager").stream().filter(l -> l.msg.equals("start load ads")).count();
    }
}
