/*
 * Robolectric tests of the push, self-ad and task rules. Each test loads a config through loadPush
 * or builds the model objects directly, then reads state back from the shared cache. They cover
 * when a push is due, how its delay is drawn and how its notification is built. They also cover
 * how a self-ad video and its images are chosen, and when a task reports its result.
 */
package com.lanvavia.battleoflegion.adboost.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.lanvavia.battleoflegion.AdsTestBase;
import com.zenratra.core.plugin.GdprConfig;
import com.zenratra.utils.ImgLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdboostRulesTest extends AdsTestBase {
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600000L;

    /**
     * Wraps the id and extra fields in a push JSON: id 1 with "\"rule\":2" gives
     * {"id":1,"rule":2}.
     */
    private static void load(int id, String fields) {
        Push.getInstance().loadPush("{\"id\":" + id + "," + fields + "}");
    }

    /** A push is due: the 3-minute mark is cleared and the windows count from hours ago. */
    private boolean dueAfter(double hours) {
        cache.putLong("last_push_time", -1);
        cache.putLong("last_app_start_time", System.currentTimeMillis() - (long) (hours * HOUR));
        return Push.getInstance().hasPush();
    }

    @Test
    public void pushesFollowTheHourAndSilenceWindowsAndANewIdStartsThemAgain() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The hour window starts one hour from now, so no push is due even though the 1-hour
        // silence mark has passed.
        load(1, "\"localtime\":\"" + (hour + 1) + "-" + (hour + 2) + "\",\"silencetime\":\"1,4,24\"");
        assertFalse(dueAfter(2));
        load(1, "\"localtime\":\"" + hour + "-" + (hour + 1) + "\",\"silencetime\":\"1,4,24\"");
        // Inside the window, at 0.5 h the first mark of 1 hour is not reached, and at 2 h it is.
        // Asking again at once gives false, because that mark is used up.
        assertFalse(dueAfter(0.5));
        assertTrue(dueAfter(2));
        assertFalse(dueAfter(2));
        // At 5 h the 4-hour mark passes, and last_push_index becomes 1, the position of 4 in
        // "1,4,24".
        assertTrue(dueAfter(5));
        assertEquals(1, cache.getInt("last_push_index"));
        // The last mark repeats, counted from its previous push.
        assertTrue(dueAfter(25));
        assertFalse(dueAfter(25));
        // Moving the previous push 25 hours back makes the repeating 24-hour mark due again.
        cache.putLong("last_second_push_time", System.currentTimeMillis() - 25 * HOUR);
        assertTrue(dueAfter(30));
        // Any push in the last 3 minutes blocks the next.
        cache.putLong("last_app_start_time", System.currentTimeMillis() - 2 * HOUR);
        cache.putInt("last_push_index", -1);
        // 170 000 ms is 2 min 50 s, inside the 3-minute block.
        cache.putLong("last_push_time", System.currentTimeMillis() - 170000);
        assertFalse(Push.getInstance().hasPush());
        load(1, "\"localtime\":\"" + hour + "-" + (hour + 1) + "\"");
        assertFalse("no silencetime, no window", dueAfter(2));

        // Loading a new id resets the counters: index and push time go back to -1 and the app
        // start time to now.
        load(2, "\"silencetime\":\"1\"");
        assertEquals(-1, cache.getInt("last_push_index"));
        assertEquals(-1, cache.getLong("last_push_time"));
        assertEquals(System.currentTimeMillis(), cache.getLong("last_app_start_time"), 1000);
    }

    @Test
    public void theDelayIsDrawnFromItsRangeElse15To19Seconds() throws Exception {
        // getDelaySeconds is private, so it is called by reflection.
        Method delay = Push.class.getDeclaredMethod("getDelaySeconds");
        delay.setAccessible(true);
        // Each case is range, lowest and highest expected value. "10-13" yields 10 to 12, so the
        // upper bound is excluded, and "10-10" yields only 10. An empty, reversed or three-part
        // range falls back to 15 to 19.
        String[][] cases = {{"10-10", "10", "10"}, {"10-13", "10", "12"}, {"", "15", "19"}, {"20-10", "15", "19"}, {"1-2-3", "15", "19"}};
        for (String[] c : cases) {
            load(1, "\"delay\":\"" + c[0] + "\"");
            Set<Integer> seen = new HashSet<>();
            // 200 draws make it very likely that each value of a range of at most five appears.
            for (int i = 0; i < 200; i++) {
                seen.add((Integer) delay.invoke(Push.getInstance()));
            }
            // Removing each expected value proves it was drawn; anything left afterwards was drawn
            // from outside the range.
            for (int s = Integer.parseInt(c[1]); s <= Integer.parseInt(c[2]); s++) {
                assertTrue(c[0] + " gives " + s, seen.remove(s));
            }
            assertTrue(c[0] + " gives only its range", seen.isEmpty());
        }
    }

    private Notification send() {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first means any notification found came from this send; null is returned when
        // nothing was posted.
        nm.cancelAll();
        Push.sendPush(activity);
        return shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications().get(0);
    }

    @Test
    public void withNoCachedIconThePushShowsTheAppIconAndEachPushOpensWithItsOwnTime() throws Exception {
        // An empty icon URL leaves no cached icon, so the push must fall back to the app icon.
        GdprConfig.notifyIconUrl = "";
        load(1, "\"info\":[{\"title\":\"t\",\"desc\":\"d\"}]");
        Notification first = send();
        assertNotNull(first.getLargeIcon());
        // Each push stores its own time in the intent; the 5 ms sleep guarantees the second time
        // is later.
        long firstTime = shadowOf(first.contentIntent).getSavedIntent().getLongExtra("push_time", 0);
        Thread.sleep(5);
        assertTrue(shadowOf(send().contentIntent).getSavedIntent().getLongExtra("push_time", 0) > firstTime);
    }

    @Test
    public void theRuleChoosesSoundAndVibrationAndTheTextFollowsTheLanguage() throws Exception {
        // Indexed by rule: 0 gives sound and vibration, 1 sound only, 2 neither, and 3 vibration
        // only.
        int[] defaults = {Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, Notification.DEFAULT_SOUND, 0,
                Notification.DEFAULT_VIBRATE};
        // The large icon comes from the cached icon (under Robolectric the app icon is no bitmap).
        GdprConfig.notifyIconUrl = GdprConfig.buildImageUrl("api.sdk-host.example", "res/icon/rules.png");
        ImgLoader.getInstance().cacheImg(GdprConfig.notifyIconUrl);
        waitFor(() -> ImgLoader.getInstance().exists(GdprConfig.notifyIconUrl));
        for (int rule = 0; rule < 4; rule++) {
            load(1, "\"rule\":" + rule + ",\"info\":[{\"title\":\"t\",\"desc\":\"d\"}]");
            assertEquals(defaults[rule], send().defaults);
        }

        // With French selected, the French title is used when present. A missing desc_fr falls
        // back to desc. Without a plain title no push is posted, even though a French title
        // exists.
        GdprConfig.language = "fr";
        load(1, "\"info\":[{\"title_fr\":\"tf\",\"desc_fr\":\"df\",\"title\":\"t\",\"desc\":\"d\"}]");
        assertEquals("tf", send().extras.getString(Notification.EXTRA_TITLE));
        load(1, "\"info\":[{\"title_fr\":\"tf\",\"title\":\"t\",\"desc\":\"d\"}]");
        assertEquals("d", send().extras.getString(Notification.EXTRA_TEXT));
        load(1, "\"info\":[{\"title_fr\":\"tf\",\"desc\":\"d\"}]");
        assertNull(send());
    }

    private static SelfVideoInfo video(String condition, int priority) {
        SelfVideoInfo v = new SelfVideoInfo();
        v.condition = condition;
        v.priority = priority;
        return v;
    }

    @Test
    public void aVideoIsChosenAmongThoseOfTheHighestPriorityWhoseConditionHolds() {
        SelfAdData ad = new SelfAdData();
        // With no videos the choice is null.
        assertNull(ad.getRandomVideo());
        SelfVideoInfo a = video("", 3);
        SelfVideoInfo b = video("1", 3);
        ad.video.add(video("", 1));
        ad.video.add(a);
        // The lang=zz video has the highest priority, 5, but its condition fails. That leaves
        // priority 3, where both the empty condition and "1" hold, and the priority 1 video is
        // never picked. Fifty draws should show both a and b.
        ad.video.add(video("lang=zz", 5));
        ad.video.add(b);
        Set<SelfVideoInfo> seen = new HashSet<>();
        for (int i = 0; i < 50; i++) {
            seen.add(ad.getRandomVideo());
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList(a, b)), seen);
    }

    @Test
    public void cacheImageFetchesAtMostOneLandscapeAndOnePortraitImage() throws Exception {
        // Points image URLs at the stub server's image host.
        GdprConfig.imgBaseUrl = "https://img.api.sdk-host.example";
        SelfAdData ad = new SelfAdData();
        // "l:l1" becomes type "l" with URL res/rules/l1.png; three landscape, two portrait and one
        // of type "s".
        for (String name : new String[]{"l:l1", "l:l2", "l:l3", "p:p1", "p:p2", "s:s1"}) {
            SelfImageInfo img = new SelfImageInfo();
            img.imgtype = name.substring(0, 1);
            img.imgurl = "res/rules/" + name.substring(2) + ".png";
            ad.img.add(img);
        }
        ad.cacheImage();
        waitFor(() -> ad.hasImageExists("l") && ad.hasImageExists("p"));
        // The extra 300 ms gives any late fetch time to arrive before the requests are counted.
        Thread.sleep(300);
        int fetched = 0;
        for (StubServer.Received r : StubServer.received()) {
            fetched += r.path.startsWith("/res/rules/") ? 1 : 0;
        }
        // Two fetches in all, one landscape and one portrait, and none for type s.
        assertEquals(2, fetched);
        // substring(10) drops the ten characters of "res/rules/", so the landscape image chosen is
        // the one fetched, and it was fetched once.
        assertEquals(1, requests("img.", "/res/rules/" + ad.getRandomImageByType("l").imgurl.substring(10)));
        assertFalse(ad.hasImageByType("x"));
        assertFalse(ImgLoader.getInstance().exists(GdprConfig.buildUrl(GdprConfig.imgBaseUrl, "res/rules/s1.png")));
    }

    /**
     * Builds a task for one fixed package with a 60-second duration, started the given number of
     * seconds ago.
     */
    private static TaskData task(String type, long startedSecondsAgo) {
        TaskData t = new TaskData();
        t.tasktype = type;
        t.pkgname = "com.example.task";
        t.duration = 60;
        t.taskStartTime = System.currentTimeMillis() / 1000 - startedSecondsAgo;
        return t;
    }

    @Test
    public void aTaskResultComesOnceAndAnInstallCountsFor30Days() {
        // At 50 s the 60-second task is not done; moving its start 10 s earlier reaches 60 s and
        // gives one result, then no more.
        TaskData follow = task("follow", 50);
        assertFalse(follow.hasTaskResult());
        follow.taskStartTime -= 10;
        assertTrue(follow.hasTaskResult());
        assertFalse(follow.hasTaskResult());

        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.task";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
        // An install older than 30 days (30 × 86400 + 5 s) gives no result; one just inside 30
        // days gives its result once.
        assertFalse(task("install", 30 * 86400 + 5).hasTaskResult());
        TaskData install = task("install", 30 * 86400 - 5);
        assertTrue(install.hasTaskResult());
        assertFalse(install.hasTaskResult());
        // A follow task started just now has no result yet.
        assertFalse(task("follow", 0).hasTaskResult());
    }
}
