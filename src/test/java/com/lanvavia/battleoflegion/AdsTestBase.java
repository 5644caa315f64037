/*
 * Base class for the ad tests that resets, before each test, the static and singleton state the ad
 * SDK keeps across a JVM. This covers the manager instance, loaded adapters, ad config, network
 * init flags, tasks and task JSON, the foreground count, and the captured JavaScript calls.
 * Reflection reaches the private fields, and calls() turns the bridge's captured script strings
 * into short lines that tests compare.
 */
package com.lanvavia.battleoflegion;

import com.lanvavia.battleoflegion.nads.AdManager;
import com.lanvavia.battleoflegion.nads.ad.ironsource.IronSourceSDK;
import com.lanvavia.battleoflegion.nads.ad.vungle.VungleSDK;
import com.lanvavia.battleoflegion.nads.service.AdConfigService;
import com.sollatro.app.ad.AdSdkManager;
import com.vungle.warren.Vungle;
import com.zenratra.analytics.usage.ForegroundMonitor;
import com.zenratra.core.plugin.CoreTestBase;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;
import org.junit.Before;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The started app with the ad SDK's process-wide state back at its first start. */
public abstract class AdsTestBase extends CoreTestBase {

    /**
     * Reads a static field by reflection, first setting it when the value is non-null. Passing
     * null means read only, so this helper cannot set a field to null.
     */
    protected static Object field(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        if (value != null) {
            f.set(null, value);
        }
        return f.get(null);
    }

    @Before
    public void setUpAds() throws Exception {
        Field f = AdSdkManager.class.getDeclaredField("_instance");
        f.setAccessible(true);
        // Nulling the static instance drops the manager left by the previous test.
        f.set(null, null);
        f = AdManager.class.getDeclaredField("adapters");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(AdManager.getInstance())).clear();
        AdConfigService.getInstance().allAdDatas = null;
        IronSourceSDK.ironSourceInitialized = false;
        VungleSDK.isVungleInitialized = false;
        f = Vungle.class.getDeclaredField("context");
        f.setAccessible(true);
        f.set(null, null);
        // The 0 is passed boxed as an Integer; Field.set unboxes it for a primitive int field.
        field(VungleSDK.class, "failedInitCount", 0);
        SDKAgent.tasks = new ArrayList<>();
        field(SDKAgent.class, "taskJson", "");
        // The monitor outlives each test's application: only this test's activity is started.
        f = ForegroundMonitor.class.getDeclaredField("startedCount");
        f.setAccessible(true);
        f.setInt(ForegroundMonitor.getInstance(), 1);
        Cocos2dxJavascriptJavaBridge.evaluated.clear();
    }

    /** The game's callJS calls as "function code token". */
    protected static List<String> calls() throws Exception {
        List<String> list = new ArrayList<>();
        for (String s : Cocos2dxJavascriptJavaBridge.evaluated) {
            // Example: onShow({"code":0,"token":"t1"}) splits at the first '(' to give onShow and
            // parses the text between the parentheses as JSON, giving "onShow 0 t1". An empty
            // token leaves a trailing space, as in "onShow 0 ".
            String fn = s.substring(0, s.indexOf('('));
            JSONObject o = new JSONObject(s.substring(fn.length() + 1, s.length() - 1));
            list.add(fn + " " + o.getInt("code") + " " + o.getString("token"));
        }
        return list;
    }
}
