/*
 * Robolectric tests of the background push notification and the install-task reward, run against
 * the cloud config served by the stub server. Each test forces a config fetch and waits until the
 * push and tasks are loaded. It then drives the activity lifecycle through an Instrumentation and
 * checks either the posted notification or the paid reward. Each test also checks that exactly one
 * new statistics group was reported for its event.
 */
package com.lanvavia.battleoflegion;

import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.lanvavia.battleoflegion.adboost.SelfConstant;
import com.sollatro.app.ad.AdApi;
import com.zenratra.analytics.statistics.StatisticsTest;
import com.zenratra.core.plugin.GdprConfig;
import com.zenratra.utils.ImgLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

import stubserver.LogRoutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdboostTest extends AdsTestBase {
    /**
     * Instrumentation calls the activity's lifecycle methods directly, so the tests can pause,
     * stop and resume without an activity controller.
     */
    private static final Instrumentation LIFECYCLE = new Instrumentation();

    /** The game starts the SDK, which loads the cloud config's push, self ads and tasks. */
    private void startWithCloudConfig() throws Exception {
        // A stored update time of -1 makes the config due, so init fetches it again.
        cache.putLong("update_data_time", -1);
        AdApi.initGlobalAdMgr();
        // Loading is complete once push id 1 is recorded and at least one task is present.
        waitFor(() -> cache.getInt("last_push_id") == 1 && !SDKAgent.tasks.isEmpty());
    }

    /** The statistics groups of a store, cached or received: the sender may already have a client. */
    private static int reported(String store) {
        return StatisticsTest.rows(store).size() + LogRoutes.groups(store).size();
    }

    /** Going to the background posts the config's push, big-picture once its image is cached. */
    @Test
    public void aBackgroundNoticePostsThePush() throws Exception {
        startWithCloudConfig();
        // The count is taken before the action because groups from earlier events may already be
        // stored or sent.
        int before = reported(SelfConstant.PUSH_EVENT_TOKEN);
        String image = GdprConfig.buildUrl(GdprConfig.imgBaseUrl, "res/push/reward.png");
        LIFECYCLE.callActivityOnPause(activity);
        LIFECYCLE.callActivityOnStop(activity);
        // Waiting for the image file lets the big-picture style be used. Idling the main looper
        // for 3 s then runs whatever was scheduled on it within that time.
        waitFor(() -> ImgLoader.getInstance().exists(image));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        List<Notification> posted = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("Daily reward", n.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
        // The content intent carries a flag that marks the launch as a push click.
        assertTrue(shadowOf(n.contentIntent).getSavedIntent().getBooleanExtra("push_intent_click", false));
        waitFor(() -> reported(SelfConstant.PUSH_EVENT_TOKEN) > before);
        // Exactly one new group, so the push was reported once.
        assertEquals(before + 1, reported(SelfConstant.PUSH_EVENT_TOKEN));
    }

    /** Once the task's app is installed, the next resume pays the task's coins, and only once. */
    @Test
    public void aResumedActivityPaysAFinishedTaskOnce() throws Exception {
        startWithCloudConfig();
        int before = reported(SelfConstant.EVENT_TOKEN);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.demo";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // Installing the task's package in the shadow package manager is what the install task
        // checks for.
        shadowOf(activity.getPackageManager()).installPackage(info);
        // Two pause and resume rounds: the first must pay and the second must not, which the
        // single log line below confirms.
        for (int i = 0; i < 2; i++) {
            LIFECYCLE.callActivityOnPause(activity);
            LIFECYCLE.callActivityOnResume(activity);
        }
        assertEquals(1, ShadowLog.getLogsForTag("YFSdkManager").stream()
                .filter(l -> l.msg.equals("tast active on reward")).count());
        // The cache holds a paid flag for this task and package after the first payment.
        assertTrue(cache.getBoolean("task_install_demo_com.example.demo_paid"));
        waitFor(() -> reported(SelfConstant.EVENT_TOKEN) > before);
        assertEquals(before + 1, reported(SelfConstant.EVENT_TOKEN));
    }
}
