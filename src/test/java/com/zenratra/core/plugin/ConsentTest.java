/*
 * Checks the GDPR consent flow. For an EU user, PluginCore.init shows a ProtocolDialog whose
 * buttons store the choice and tell the registered consent callbacks. When no dialog is open and
 * no choice is made, a fallback tells them after 2.5 seconds. The main looper is paused under
 * Robolectric, so idleFor decides exactly when that delayed fallback runs.
 */
package com.zenratra.core.plugin;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;

import com.lanvavia.battleoflegion.GDPRListener;
import com.lanvavia.battleoflegion.SDKAgent;
import com.zenratra.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest extends CoreTestBase {

    /**
     * Returns null for a dismissed dialog or one of another kind, so tests can wait for the
     * consent dialog in particular.
     */
    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof ProtocolDialog && d.isShowing() ? d : null;
    }

    /**
     * An EU user whose geo is saved this week: with its IP, PluginCore.init calls back at once, with
     * no request; without one, the geo is requested from a host that can't be reached.
     */
    private void savedEuGeo(String ip) {
        cache.putInt("is_eu", 1);
        cache.putLong("geo_last_update_time", System.currentTimeMillis());
        if (ip != null) {
            cache.putString("ip", ip);
        } else {
            GdprConfig.serverDomain = "offline.example";
        }
    }

    @Test
    public void anEuUserGetsThePolicyDialogAndAgreeIsStoredAndAnnounced() throws Exception {
        // Makes StubServer's geo reply mark the user as EU, so the geo fetched by init leads to
        // the dialog.
        System.setProperty("stubserver.geo.eu", "1");
        // With notifyOnConsent on, the SDKAgent GDPR listener is told as well; the expected order
        // puts it right after the consent callback.
        GdprConfig.notifyOnConsent = true;
        SDKAgent.setGDPRListener(new GDPRListener() {
            public void agree() {
                events.add("sdk agree");
            }

            public void disagree() {
            }
        });
        PluginCore.init(activity, initCallback);
        waitFor(() -> dialog() != null);

        WebView web = dialog().findViewById(R.id.zenratra_webView);
        String page = shadowOf(web).getLastLoadedUrl();
        // The page URL sits on the img.api host of the default server domain. The test also opens
        // it to show StubServer serves it as HTML with status 200.
        assertEquals("https://img.api.sdk-host.example/res/gdpr/privacy.html", page);
        HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
        assertEquals(200, c.getResponseCode());
        assertTrue(c.getContentType().startsWith("text/html"));

        // performClick runs the click listener on this thread, so the cache and events can be
        // checked without idling the looper.
        dialog().findViewById(R.id.zenratra_agree).performClick();
        assertTrue(cache.getBoolean("agree_policy"));
        assertTrue(cache.getBoolean("confirm_gdpr"));
        // The init callback comes only after the choice, not when the dialog opened.
        assertEquals(Arrays.asList("agree", "sdk agree", "init"), events);
        assertFalse(PluginCore.dialogShowing);
        assertEquals(null, dialog());
    }

    @Test
    public void disagreeIsStoredAndAnnouncedAndAnOpenDialogHoldsBackTheFallback() throws Exception {
        savedEuGeo(null);
        PluginCore.init(activity, initCallback);
        // Opened by hand, because the geo callback that would open it never runs without a geo
        // reply.
        PluginCore.showGdprDialog();
        // 2600 ms is past the 2500 ms fallback, so an empty list here shows an open dialog holds
        // the fallback back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertEquals(Collections.emptyList(), events);

        dialog().findViewById(R.id.zenratra_disagree).performClick();
        assertFalse(cache.getBoolean("agree_policy"));
        assertTrue(cache.getBoolean("confirm_gdpr"));
        // Only one disagree, so the fallback did not fire as well.
        assertEquals(Collections.singletonList("disagree"), events);
    }

    @Test
    public void withNoDialogAndNoChoiceDisagreeIsAnnouncedAfterTwoAndAHalfSeconds() {
        // No saved IP and no geo reply: the geo callback does not run, so no dialog comes up.
        savedEuGeo(null);
        PluginCore.init(activity, initCallback);
        // 2499 ms leaves the fallback one millisecond short; the next 1 ms reaches 2500, and
        // disagree is announced for the EU user who made no choice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2499));
        assertEquals(Collections.emptyList(), events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Collections.singletonList("disagree"), events);
    }

    @Test
    public void theDialogShowsOnlyWithinTwoSecondsOfInit() throws Exception {
        // With a saved IP, init takes the saved geo and calls back with no request.
        savedEuGeo("10.0.0.1");
        // Init runs with GDPR not required, so no dialog comes up. Turning the flag back on and
        // calling refresh, still within two seconds, shows the one dialog.
        PluginCore.setGdprRequired(false);
        PluginCore.init(activity, initCallback);
        PluginCore.setGdprRequired(true);
        PluginCore.refresh();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        ShadowDialog.getLatestDialog().dismiss();
        // Thread.sleep moves real time, not the looper's clock. So the test expects the two-second
        // check to read real time: after 2100 ms, refresh shows nothing new.
        Thread.sleep(2100);
        PluginCore.refresh();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aNonEuGeoReplyAgreesByDefaultAndTheFallbackAnnouncesIt() throws Exception {
        System.setProperty("stubserver.geo.eu", "0");
        PluginCore.init(activity, initCallback);
        // is_eu is cached as 0 once the non-EU geo reply has been handled.
        waitFor(() -> cache.getInt("is_eu") == 0);
        assertTrue(GdprConfig.agreePolicy && GdprConfig.confirmedGdpr);
        // At 2500 ms the fallback announces agree, the choice stored for a non-EU user, and no
        // dialog is ever shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(Collections.singletonList("agree"), events);
        assertEquals(null, dialog());
    }
}
