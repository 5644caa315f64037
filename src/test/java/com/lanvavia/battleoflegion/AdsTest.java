package com.lanvavia.battleoflegion;

import android.view.View;

import com.lanvavia.battleoflegion.nads.AdManager;
import com.lanvavia.battleoflegion.nads.ad.NativeAdAdapter;
import com.sollatro.app.AppActivity;
import com.sollatro.app.ad.AdApi;
import com.sollatro.app.ad.AdSdkManager;
import com.zenratra.core.plugin.GdprConfig;
import com.zenratra.core.plugin.PluginCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdsTest extends AdsTestBase {

    private static boolean ready(String type) {
        return AdManager.getInstance().getReadyAdapter(type) != null;
    }

    /**
     * On a fresh start the game's init alone loads the ads from the cloud config; the game
     * then shows them and hears back, and a resume once the config is due fetches it again.
     */
    @Test
    public void theGameShowsItsAdsAndHearsEachEvent() throws Exception {
        cache.putLong("update_data_time", -1);
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        // The game's scripts start a moment after the activity.
        Thread.sleep(500);
        AdApi.registerGlobalOnShowCallback("onShow");
        AdApi.initGlobalAdMgr();
        waitFor(() -> ready("video") && ready("interstitial") && ready("native"));
        assertEquals(1, logged("sdk agent on End"));
        assertTrue(AdApi.checkGlobalVideoAd("home"));
        assertTrue(AdApi.checkGlobalInterAd("home"));
        assertEquals("no check failed before the ads loaded", 0,
                ShadowLog.getLogsForTag("YFSdkManager").stream().filter(l -> l.msg.startsWith("has no")).count());

        AdApi.showGlobalVideoAd("home", "u1", "coins", 5, "t1", "onReward");
        waitFor(() -> calls().size() == 3);
        assertEquals(Arrays.asList("onShow 0 t1", "onReward 0 t1", "onShow 103 t1"), calls());

        AdApi.showGlobalInterAd("level", 1);
        waitFor(() -> calls().size() == 5);
        assertEquals(Arrays.asList("onShow 0 t1", "onShow 103 t1"), calls().subList(3, 5));

        int fetched = requests("cfg.", "/cfg");
        controller.pause().resume();
        assertEquals("the config is still fresh", fetched, requests("cfg.", "/cfg"));
        cache.putLong("update_data_time", System.currentTimeMillis() / 1000 - GdprConfig.updateDataInterval);
        controller.pause().resume();
        waitFor(() -> requests("cfg.", "/cfg") == fetched + 1);
    }

    /** With only a native ad ready, the game's interstitial pair shows it on the activity and ends it. */
    @Test
    public void theInterstitialPairShowsAndEndsTheNativeAdWhenNoInterstitialIsReady() throws Exception {
        serve("n1", "{\"adnet\":{\"vungle\":\"demo-vungle-app\"},\"adtype_ctrl\":{\"ad_weight\":[]},"
                + "\"ads\":[{\"name\":\"vungle\",\"type\":\"native\",\"adid\":\"vungle_MREC01\"}]}");
        cache.putLong("update_data_time", -1);
        AdApi.registerGlobalOnShowCallback("onShow");
        AdApi.initGlobalAdMgr();
        waitFor(() -> ready("native"));
        NativeAdAdapter mrec = (NativeAdAdapter) AdManager.getInstance().getReadyAdapter("native");

        AdApi.showGlobalInterAd("menu", 1);
        View adView = mrec.adLayout.getChildAt(0);
        assertSame(activity.getWindow().getDecorView(), adView.getRootView());
        assertEquals("menu", mrec.adData.page);
        assertEquals(Collections.singletonList("onShow 0 "), calls());

        AdApi.hideGlobalInterAd();
        waitFor(() -> adView.getParent() == null);
        SDKAgent.onLoadAds(activity);
        waitFor(() -> ready("native"));
    }

    /** A recreated activity that the game inits again takes over the SDK's calls. */
    @Test
    public void theGamesInitOnARecreatedActivityHandsItToTheSdk() throws Exception {
        AdApi.initGlobalAdMgr();
        ActivityController<AppActivity> recreated = Robolectric.buildActivity(AppActivity.class).setup();
        AdApi.initGlobalAdMgr();
        recreated.pause().resume();
        assertSame(recreated.get(), PluginCore.currentActivity);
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
        waitFor(() -> logged("start load ads") == 2);
        Thread.sleep(200);
        assertEquals(2, logged("start load ads"));
    }

    private static long logged(String msg) {
        return ShadowLog.getLogsForTag("YFSdkManager").stream().filter(l -> l.msg.equals(msg)).count();
    }
}
