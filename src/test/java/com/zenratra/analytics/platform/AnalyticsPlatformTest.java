/*
 * Verifies that AnalyticsManager and AdjustPlatform send lifecycle and tracking calls to each
 * analytics SDK, read back through static calls lists that the SDK classes here record into. The
 * application's own start runs before each test and records into Adjust, AppsFlyer and
 * UMConfigure, so setUp clears only the other three lists. tearDown reruns initialize, so switches
 * changed by a test do not carry into the next one.
 */
package com.zenratra.analytics.platform;

import android.app.Application;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.appsflyer.AppsFlyerLib;
import com.gameanalytics.sdk.GameAnalytics;
import com.sollatro.app.AppActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;
import com.umeng.commonsdk.UMConfigure;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsPlatformTest {

    /**
     * Order matters: the subList ranges below take entries 0–2 as the lists filled at application
     * start and 3–5 as the lists filled by activities and lifecycle calls.
     */
    private static final List<List<String>> ALL = Arrays.asList(Adjust.calls, AppsFlyerLib.calls, UMConfigure.calls,
            UMGameAgent.calls, MobclickAgent.calls, GameAnalytics.calls);

    /** The lists outlive each test's application: cleared before the first start and after each test. */
    @BeforeClass
    public static void clearAll() {
        for (List<String> calls : ALL) calls.clear();
    }

    /** The application's start records into Adjust, AppsFlyer and UMConfigure only. */
    @Before
    public void setUp() {
        // Clears UMGameAgent, MobclickAgent and GameAnalytics but keeps the start entries in the
        // first three lists, so a test can still assert on them.
        for (List<String> calls : ALL.subList(3, 6)) calls.clear();
    }

    @After
    public void tearDown() {
        // Rereads the switches from meta-data, undoing direct field changes and meta-data edits a
        // test made.
        AnalyticsManager.initialize();
        clearAll();
    }

    @Test
    public void startAndActivityReachEveryPlatform() {
        assertTrue(UMConfigure.calls.contains("init " + UMConfigure.DEVICE_TYPE_PHONE));
        assertTrue(Adjust.calls.contains("onCreate demoadjusttoken sandbox"));
        // Remembers the size so only entries added by the activity setup are searched for
        // "onResume".
        int started = Adjust.calls.size();
        assertTrue(AppsFlyerLib.calls.containsAll(Arrays.asList("init demo-appsflyer-key", "startTracking")));

        ActivityController<AppActivity> activity = Robolectric.buildActivity(AppActivity.class).setup();
        assertTrue(GameAnalytics.calls.contains("initializeWithGameKey demo-ga-key demo-ga-secret"));
        // setUp cleared this list, so the activity alone produces exactly "init" then "onResume".
        assertEquals(Arrays.asList("init", "onResume"), UMGameAgent.calls);
        assertTrue(Adjust.calls.subList(started, Adjust.calls.size()).contains("onResume"));

        AdjustPlatform.trackEvent("abc123");
        int size = Adjust.calls.size();
        // An empty event token is dropped: the size is unchanged and the last entry is still the
        // "abc123" event.
        AdjustPlatform.trackEvent("");
        assertEquals(size, Adjust.calls.size());
        assertEquals("trackEvent abc123", Adjust.calls.get(size - 1));
        assertFalse(AnalyticsManager.getAdid().isEmpty());
        assertEquals(Adjust.getAdid(), AnalyticsManager.getAdid());
        assertEquals("Organic", AdjustPlatform.getAttributionNetwork());
        activity.pause().stop().destroy();
    }

    @Test
    public void lifecycleGoesToGameAgentFirstThenPlainUmeng() {
        Application app = RuntimeEnvironment.getApplication();
        AnalyticsManager.onResume(app);
        AnalyticsManager.onPause(app);
        AnalyticsManager.onExit(app);
        // While umengGameEnabled is on, lifecycle calls go only to UMGameAgent, and onExit is
        // recorded as "onKillProcess".
        assertEquals(Arrays.asList("onResume", "onPause", "onKillProcess"), UMGameAgent.calls);
        assertTrue(MobclickAgent.calls.isEmpty());

        // Setting the static switch directly sends calls to MobclickAgent instead; no pause is
        // called in this round, so only two entries appear.
        AnalyticsManager.umengGameEnabled = false;
        AnalyticsManager.onResume(app);
        AnalyticsManager.onExit(app);
        assertEquals(Arrays.asList("onResume", "onKillProcess"), MobclickAgent.calls);

        AnalyticsManager.adjustEnabled = false;
        // With Adjust switched off, getAdid returns an empty string.
        assertEquals("", AnalyticsManager.getAdid());
    }

    @Test
    public void switchesOffMeanNoCalls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        for (String key : new String[]{"UMENG_SWITCH", "ADJUST_SWITCH", "APPSFLYER_SWITCH"}) {
            // initialize reads these "false" values from the manifest meta-data on the next line.
            meta.putString(key, "false");
        }
        AnalyticsManager.initialize();
        // Clears the lists after initialize, so only records made by the three calls below are
        // checked.
        for (List<String> calls : ALL) calls.clear();
        AnalyticsManager.onCreate(app);
        AnalyticsManager.onResume(app);
        AnalyticsManager.onPause(app);
        // subList(0, 5) leaves out GameAnalytics, which this test does not check.
        for (List<String> calls : ALL.subList(0, 5)) assertTrue(calls.toString(), calls.isEmpty());
    }
}
