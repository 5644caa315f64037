/*
 * Drives StatisticsTracker and LogSender against StubServer, which issues tokens at "/getcert_v2"
 * and receives posted log groups. The checks cover events stored in the SLS database until a
 * client exists, posted once it does, and kept, dropped or retried according to the error.
 * LogSender is one per process, so resetSender clears its fields by reflection and empties the
 * database before each test; UsageTimeTest reuses it along with rows and waitFor. Token requests
 * and posts finish on other threads, so assertions poll with waitFor.
 */
package com.zenratra.analytics.statistics;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.aliyun.sls.android.sdk.LOGClient;
import com.aliyun.sls.android.sdk.LogEntity;
import com.aliyun.sls.android.sdk.SLSDatabaseManager;
import com.aliyun.sls.android.sdk.model.Log;
import com.zenratra.analytics.platform.AnalyticsManager;
import com.zenratra.analytics.usage.CacheStore;
import com.zenratra.analytics.usage.ConsentPolicy;
import com.zenratra.analytics.usage.params.RequestParams;
import com.zenratra.core.plugin.AppInitializer;
import com.zenratra.core.plugin.GdprConfig;
import com.zenratra.core.plugin.PluginCore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.LogRoutes;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    /** LogSender is one per process: each test starts it without client, token or stored rows. */
    @Before
    public void setUp() throws Exception {
        resetSender();
    }

    /**
     * Stops the old manager's timer before dropping it, so no scheduled flush runs after the
     * reset. It clears client, initializing and requestingToken so the next event starts a new
     * token request, then reinits CacheStore and deletes every stored row.
     */
    public static void resetSender() throws Exception {
        StubServer.start();
        LogSender sender = LogSender.getInstance();
        LogCacheManager manager = (LogCacheManager) field(sender, "cacheManager").get(sender);
        if (manager != null) manager.stopTimer();
        for (String name : new String[]{"cacheManager", "client"}) field(sender, name).set(sender, null);
        field(sender, "initializing").set(sender, false);
        sender.requestingToken = false;
        field(CacheStore.class, "cache").set(null, null);
        CacheStore.init(RuntimeEnvironment.getApplication());
        for (LogEntity e : SLSDatabaseManager.getInstance().queryRecordFromDB()) {
            SLSDatabaseManager.getInstance().deleteRecordFromDB(e);
        }
    }

    static Field field(Object owner, String name) throws Exception {
        // Accepts a Class for static fields or an instance for its own fields. getDeclaredField
        // looks only in that exact class, not its superclasses.
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 200 times at 50 ms, about 10 seconds. The final check fails with "timed out"
        // if the condition never held.
        for (int i = 0; i < 200 && !condition.call(); i++) Thread.sleep(50);
        assertTrue("timed out", condition.call());
    }

    /** The stored groups of one log store. */
    public static List<LogEntity> rows(String store) {
        // Reads every stored row and keeps those for one store. In these tests the event name
        // passed to trackEvent is the store name.
        List<LogEntity> list = new ArrayList<>();
        for (LogEntity e : SLSDatabaseManager.getInstance().queryRecordFromDB()) {
            if (store.equals(e.getStore())) list.add(e);
        }
        return list;
    }

    static LOGClient client() throws Exception {
        return (LOGClient) field(LogSender.getInstance(), "client").get(LogSender.getInstance());
    }

    /**
     * Counts the token requests StubServer has received so far; tests compare counts taken before
     * and after an action.
     */
    static int certRequests() {
        int n = 0;
        for (StubServer.Received r : StubServer.received()) if (r.path.equals("/getcert_v2")) n++;
        return n;
    }

    static LOGClient readyClient() throws Exception {
        // The warmup event starts the token request, and the client is returned once LogSender
        // holds one.
        StatisticsTracker.getInstance().trackEvent("warmup", null);
        waitFor(() -> client() != null);
        return client();
    }

    @Test
    public void eventIsCachedUntilTokenArrivesThenPosted() throws Exception {
        int certs = certRequests();
        StatisticsTracker.getInstance().trackEvent("posted", null);
        // Before any token exists, the event is stored at once as one row.
        assertEquals(1, rows("posted").size());
        waitFor(() -> client() != null);
        // Only one token request is made for it.
        assertEquals(certs + 1, certRequests());

        StatisticsTracker.getInstance().trackEvent("posted", null);
        // Once the client exists, the second event is posted and the server receives exactly one
        // group.
        waitFor(() -> LogRoutes.groups("posted").size() == 1);
        JSONObject log = new JSONObject(LogRoutes.groups("posted").get(0)).getJSONArray("logs").getJSONObject(0);
        assertEquals("posted", log.getString("_token"));
        assertEquals("1", log.getString("_os_type"));
        assertEquals("demo-app-key", log.getString("_appkey"));
        assertEquals(AnalyticsManager.getAdid(), log.getString("_adjust_id"));
        // The row stored by the first event is still there: posting the new event did not send the
        // cached one.
        assertEquals(1, rows("posted").size());
    }

    @Test
    public void consentWithholdsUserFields() throws Exception {
        List<String> gated = Arrays.asList("_uid", "_operator", "_pcode", "_mcode", "_cell_ip", "_dev_ip", "_wifi_ip", "_gid");
        AppInitializer.cache.putInt("is_eu", 1);
        // Marks the user as in the EU and resets euState to -1 before and after the loop, so only
        // setConsent decides which fields are filled.
        field(ConsentPolicy.class, "euState").set(null, -1);
        try {
            for (boolean agreed : new boolean[]{false, true}) {
                PluginCore.setConsent(agreed);
                Log log = new Log();
                RequestParams.fillAppInfo(log);
                RequestParams.fillNetInfo(log);
                RequestParams.fillDeviceInfo(log);
                Map<String, String> content = log.GetContent();
                assertTrue(content.containsKey("_tid") && content.containsKey("_appkey") && content.containsKey("_net_type"));
                // The ungated keys are always present, and each gated key is present exactly when
                // consent was given.
                for (String key : gated) assertEquals(key, agreed, content.containsKey(key));
            }
        } finally {
            field(ConsentPolicy.class, "euState").set(null, -1);
        }
    }

    @Test
    public void failedPostIsCachedExceptRequestTimeErrorsAndUnauthorizedRenewsToken() throws Exception {
        readyClient();
        LogRoutes.fail("expired", 400, "RequestTimeExpired");
        LogRoutes.fail("skewed", 400, "RequestTimeTooSkewed");
        LogRoutes.fail("broken", 500, "InternalServerError");
        LogRoutes.fail("unauth", 401, "Unauthorized");
        int certs = certRequests();
        for (String store : new String[]{"expired", "skewed", "broken", "unauth"}) {
            StatisticsTracker.getInstance().trackEvent(store, null);
        }
        // The 500 and 401 groups are stored for resending, and the 401 also causes exactly one new
        // token request.
        waitFor(() -> rows("broken").size() == 1 && rows("unauth").size() == 1 && certRequests() == certs + 1);
        // Gives any late write for the two time-error stores time to land, so the empty checks
        // below are not passing only by timing.
        Thread.sleep(200);
        assertTrue(rows("expired").isEmpty());
        assertTrue(rows("skewed").isEmpty());
    }

    /** One timer tick of the manager. */
    static Runnable flushTask(LogCacheManager manager) throws Exception {
        // CacheFlushTask is an inner class whose constructor takes the enclosing manager. Building
        // it directly lets a test run one tick with run() without waiting for the timer.
        Constructor<?> c = Class.forName(LogCacheManager.class.getName() + "$CacheFlushTask").getDeclaredConstructor(LogCacheManager.class);
        c.setAccessible(true);
        return (Runnable) c.newInstance(manager);
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheTimerResendsThroughTheNewClient() throws Exception {
        LOGClient first = readyClient();
        // After the server expires the keys, the event is stored and a new client replaces the
        // first one.
        LogRoutes.expireKeys();
        StatisticsTracker.getInstance().trackEvent("renewed", null);
        waitFor(() -> rows("renewed").size() == 1 && client() != first);
        // One manual tick resends the stored group through the renewed client; the server then has
        // the group and the row is deleted.
        flushTask((LogCacheManager) field(LogSender.getInstance(), "cacheManager").get(LogSender.getInstance())).run();
        waitFor(() -> LogRoutes.groups("renewed").size() == 1 && rows("renewed").isEmpty());
    }

    @Test
    public void noAppKeyOrAnEmptyKeyIdEndsTheTokenRequestAndTheNextEventTriesAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        Object appKey = meta.get("APP_KEY");
        // With APP_KEY removed and GdprConfig.appKey empty there is no app key, so no token
        // request is made at all.
        meta.remove("APP_KEY");
        GdprConfig.appKey = "";
        int certs = certRequests();
        StatisticsTracker.getInstance().trackEvent("nokey", null);
        assertEquals(certs, certRequests());

        meta.putString("APP_KEY", String.valueOf(appKey));
        // When the server issues an empty key id, the request ends after one attempt; the 300 ms
        // wait shows it is not retried.
        LogRoutes.issueEmptyKeys(true);
        try {
            StatisticsTracker.getInstance().trackEvent("nokey", null);
            waitFor(() -> certRequests() == certs + 1);
            Thread.sleep(300);
            assertEquals(certs + 1, certRequests());
        } finally {
            LogRoutes.issueEmptyKeys(false);
        }
        StatisticsTracker.getInstance().trackEvent("nokey", null);
        // With normal keys back, the next event gets a client, so the failed request did not leave
        // LogSender stuck.
        waitFor(() -> client() != null);
    }

    @Test
    public void flushResendsWhileOnlineAndDeletesSentGroups() throws Exception {
        // Sent before the client exists, so this event is stored as a row instead of being posted.
        StatisticsTracker.getInstance().trackEvent("resend", null);
        LOGClient client = readyClient();
        // A second row in the same store but with a different endpoint, to check which rows a
        // flush sends.
        LogEntity other = new LogEntity();
        other.setEndPoint("other.endpoint.example");
        other.setStore("resend");
        other.setJsonString("{}");
        SLSDatabaseManager.getInstance().insertRecordIntoDB(other);

        Runnable flush = flushTask(new LogCacheManager(client));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the tick does nothing and both rows stay.
        shadowOf(cm).setActiveNetworkInfo(null);
        flush.run();
        shadowOf(cm).setActiveNetworkInfo(online);
        assertEquals(2, rows("resend").size());

        flush.run();
        // Online, the tick sends only the row whose endpoint matches the client and deletes it;
        // the other-endpoint row remains.
        waitFor(() -> LogRoutes.groups("resend").size() == 1 && rows("resend").size() == 1);
        assertEquals("other.endpoint.example", rows("resend").get(0).getEndPoint());
    }
}
