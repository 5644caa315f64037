/*
 * Checks ReferrerReporter, which sends an install referrer to ad.adserver.example as form posts in
 * numbered steps. The helpers read those posts back from StubServer, select them by referer and
 * join their step fields, so "14" means step 1 then step 4. Tests run it as the app does, through
 * ReferrerReceiver and AppActivity, or call doInBackground on a thread of their own after setting
 * the private retryOnEmpty by reflection. Play services are installed in setUp so an advertising
 * id is available; one test removes them for the empty case.
 */
package com.sollatro.app;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReferrerReporterTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // With this package installed the reports carry a non-empty advertising id.
        shadowOf(app.getPackageManager()).installPackage(playServices);
    }

    /** The posted forms whose referer is the given one, oldest first. */
    private static List<Map<String, String>> posts(String referer) throws Exception {
        List<Map<String, String>> forms = new ArrayList<>();
        for (StubServer.Received r : StubServer.received()) {
            if (!r.host.equals("ad.adserver.example")) continue;
            Map<String, String> form = new HashMap<>();
            for (String pair : r.bodyText().split("&")) {
                // Splitting at the first "=" only keeps values that contain "=" whole, and
                // decoding restores the referer "utm_source=news&utm_medium=cpc" from its encoded
                // form.
                String[] kv = pair.split("=", 2);
                form.put(kv[0], URLDecoder.decode(kv[1], "utf-8"));
            }
            if (referer.equals(form.get("referer"))) forms.add(form);
        }
        return forms;
    }

    private static List<Map<String, String>> waitForPosts(String referer, int count) throws Exception {
        // Polls up to 100 times 50 ms, about 5 s, and returns what arrived even when fewer than
        // count.
        for (int i = 0; i < 100 && posts(referer).size() < count; i++) Thread.sleep(50);
        return posts(referer);
    }

    private static String steps(List<Map<String, String>> forms) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> f : forms) sb.append(f.get("step"));
        return sb.toString();
    }

    @Test
    public void receiverReportsStepOneThenStepFourOnceTheUserIdIsSet() throws Exception {
        String referrer = "utm_source=news&utm_medium=cpc";
        // The broadcast goes to the receiver, which starts the singleton reporter fetched below.
        new ReferrerReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        ReferrerReporter reporter = ReferrerReporter.getInstance();

        List<Map<String, String>> forms = waitForPosts(referrer, 1);
        assertEquals("1", steps(forms));
        Map<String, String> first = forms.get(0);
        assertEquals("", first.get("user_id"));
        // With no phone-state permission granted, each IMEI slot is sent as null.
        assertEquals("imei1:null&imei2:null&imei:", first.get("imeiInfo"));
        assertFalse(first.get("aid").isEmpty());
        assertEquals("false", first.get("new_ways"));

        // Step 4 waits for a user id, so 1.5 s later only step 1 has been sent.
        Thread.sleep(1500);
        assertEquals("still waiting for the user id", "1", steps(posts(referrer)));
        AppActivity.setReferrerUserId("u42");
        forms = waitForPosts(referrer, 2);
        assertEquals("14", steps(forms));
        assertEquals("u42", forms.get(1).get("user_id"));
        // The AsyncTask's finish is delivered on the main looper, so the looper is idled while
        // waiting for FINISHED.
        for (int i = 0; i < 100 && reporter.getStatus() != AsyncTask.Status.FINISHED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(AsyncTask.Status.FINISHED, reporter.getStatus());
    }

    /**
     * Runs doInBackground directly on a new thread, waits for the first two posts plus 1.2 s, then
     * gives a user id so the last step can go out; the join is bounded at 5 s.
     */
    private static List<Map<String, String>> runSteps(final ReferrerReporter reporter, String referer, boolean retryOnEmpty) throws Exception {
        Field retry = ReferrerReporter.class.getDeclaredField("retryOnEmpty");
        retry.setAccessible(true);
        retry.set(reporter, retryOnEmpty);
        reporter.setReferer(referer);
        Thread loop = new Thread(new Runnable() {
            public void run() {
                reporter.doInBackground();
            }
        });
        loop.start();
        waitForPosts(referer, 2);
        Thread.sleep(1200);
        reporter.setUserId("u7");
        loop.join(5000);
        return posts(referer);
    }

    @Test
    public void stepsFollowRetryOnEmptyAndUsableImeiInfo() throws Exception {
        // Without Play services there is no advertising id, and the steps go out with it empty.
        shadowOf(app.getPackageManager()).deletePackage("com.google.android.gms");
        ReferrerReporter withoutImei = new ReferrerReporter();
        withoutImei.setContext(app);
        // With retryOnEmpty set and no advertising id, step 1 is followed by step 2.
        List<Map<String, String>> forms = runSteps(withoutImei, "campaignid=1", true);
        assertEquals("retryOnEmpty sends step 2, unusable IMEI info stops there", "124", steps(forms));
        // The first post shows the advertising id sent empty.
        assertEquals("", forms.get(0).get("aid"));

        // With the permission granted and both IMEIs and the device id set, the IMEI info becomes
        // usable.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setImei(0, "111");
        shadowOf(tm).setImei(1, "222");
        shadowOf(tm).setDeviceId("333");
        ReferrerReporter withImei = new ReferrerReporter();
        withImei.setContext(app);
        forms = runSteps(withImei, "campaignid=2", true);
        assertEquals("usable IMEI info moves step 1 on to step 3", "134", steps(forms));
        // The device id fills the last slot, after the two IMEIs.
        assertEquals("imei1:111&imei2:222&imei:333", forms.get(0).get("imeiInfo"));
    }

    @Test
    public void extractCampaignSourcePrefersUtmSourceThenCampaignId() throws Exception {
        // The method is private, so it is reached by reflection.
        Method extract = ReferrerReporter.class.getDeclaredMethod("extractCampaignSource", String.class);
        extract.setAccessible(true);
        ReferrerReporter reporter = new ReferrerReporter();
        // utm_source wins wherever it appears; campaignid is used only without it, and neither
        // gives an empty string.
        assertEquals("abc", extract.invoke(reporter, "campaignid=9&utm_source=abc&x=1"));
        assertEquals("abc", extract.invoke(reporter, "x=1&utm_source=abc"));
        assertEquals("9", extract.invoke(reporter, "campaignid=9&x=1"));
        assertEquals("9", extract.invoke(reporter, "x=1&campaignid=9"));
        assertEquals("", extract.invoke(reporter, "x=1"));
    }
}
