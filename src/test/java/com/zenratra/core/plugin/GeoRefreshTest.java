/*
 * Checks the geo refresh. Init stores StubServer's geo reply in the cache and GdprConfig. After
 * that, GeoUpdater.refreshGeo requests again only when no IP is saved, the callback is null, or
 * the last update is older than geoInterval (a week while it is 0). Requests are counted on
 * StubServer to tell a fresh request from an answer out of the cache.
 */
package com.zenratra.core.plugin;

import com.zenratra.core.device.GeoUpdater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GeoRefreshTest extends CoreTestBase {

    @Test
    public void initStoresTheGeoReplyAndLaterCallsInsideTheWeekNeedNoRequest() throws Exception {
        System.setProperty("stubserver.geo.cty", "DE");
        System.setProperty("stubserver.geo.code", "49");
        System.setProperty("stubserver.geo.eu", "1");
        PluginCore.init(activity, initCallback);
        waitFor(() -> cache.getLong("geo_last_update_time") != -1);

        assertEquals("127.0.0.1", cache.getString("ip"));
        assertEquals("ipv4", cache.getString("ipfeature"));
        assertEquals("DE", cache.getString("geo_cty"));
        assertEquals("49", cache.getString("geo_areacode"));
        assertEquals("127.0.0.1", GdprConfig.ipAddress);
        assertEquals("DE", GdprConfig.country);
        assertEquals("49", PluginCore.getGeoCode());
        assertEquals(1, PluginCore.getIsEu());

        AtomicInteger calls = new AtomicInteger();
        // Within the week and with an IP now saved, refreshGeo calls back at once on this thread.
        // The count is 1 without any waitFor, and the only /g request is the one made by init.
        GeoUpdater.refreshGeo(calls::incrementAndGet);
        assertEquals(1, calls.get());
        assertEquals(1, requests("geo", "/g") + requests("g.", "/g"));
    }

    @Test
    public void refreshGeoRequestsWhenTheIntervalIsOverOrTheCallbackIsNull() throws Exception {
        AppConfigManager.getInstance().loadLocalData();
        long now = System.currentTimeMillis();
        cache.putLong("geo_last_update_time", now);
        AtomicInteger calls = new AtomicInteger();
        // Inside the week with no saved IP, the geo is requested and the callback runs.
        GeoUpdater.refreshGeo(calls::incrementAndGet);
        waitFor(() -> calls.get() == 1);

        cache.putLong("geo_last_update_time", now);
        // A null callback still triggers a request; the stored time changing shows the reply was
        // handled, while calls stays at 1.
        GeoUpdater.refreshGeo(null);
        waitFor(() -> cache.getLong("geo_last_update_time") != now);
        assertEquals(1, calls.get());

        // Eight days old is past the week, so even a saved IP does not spare the request.
        cache.putLong("geo_last_update_time", now - 8 * 24 * 3600 * 1000L);
        GeoUpdater.refreshGeo(calls::incrementAndGet);
        waitFor(() -> calls.get() == 2);

        // A geoInterval of 60 s replaces the week, and an update 61 s old is past it.
        GdprConfig.geoInterval = 60;
        cache.putLong("geo_last_update_time", System.currentTimeMillis() - 61 * 1000L);
        GeoUpdater.refreshGeo(calls::incrementAndGet);
        waitFor(() -> calls.get() == 3);
        // Four requests, one for each refresh above, since none was answered from the cache.
        assertEquals(4, requests("geo", "/g") + requests("g.", "/g"));
    }
}
