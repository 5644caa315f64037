/*
 * Checks how the cloud config reaches GdprConfig and the cache. A first init fetches the config
 * and app infos from StubServer, and a simulated restart gets them back through loadLocalData.
 * fetchAdConfigs keeps a new version only when its ad weights pass, and it stores nothing for a
 * repeated version. A test device is served from the test host, and AppInitializer.init picks the
 * server domain by weight. Replies arrive on background threads and post to the main looper, so
 * each fetch is followed by waitFor.
 */
package com.zenratra.core.plugin;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;

import com.zenratra.utils.SystemUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CloudConfigTest extends CoreTestBase {
    /**
     * Registers the package with Robolectric's package manager so the code under test sees it as
     * installed. The name is set on both PackageInfo and its ApplicationInfo.
     */
    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void initFetchesTheConfigAndAppInfoAndARestartReadsThemFromTheCache() throws Exception {
        install("com.example.racing");
        install("com.example.cards");
        // The list is filled after both installs, so it holds the two example packages that the
        // category, age and sex texts below are expected to reflect.
        GdprConfig.installedPackages = SystemUtils.getInstalledPackages(activity);
        // CoreTestBase stamps the current time so that configs count as fresh; -1 undoes that, so
        // this init fetches the cloud config.
        cache.putLong("update_data_time", -1);
        PluginCore.init(activity, initCallback);
        // Waits for both the init event and the cached app infos, because either may land after
        // the other.
        waitFor(() -> events.contains("init") && cache.getString("last_app_info") != null);

        assertTrue(GdprConfig.configLoaded);
        assertEquals("demo-pubid", GdprConfig.pubId);
        assertEquals("1001", cache.getString("_pid"));
        assertEquals(604800, GdprConfig.geoInterval);
        assertEquals("https://img.api.sdk-host.example/res/icon/app.png", GdprConfig.notifyIconUrl);
        assertEquals("demo-log-project", GdprConfig.aliyunLogConfig.projectName);
        assertEquals("google", GdprConfig.channelAdnet.get("google ads"));
        assertEquals("com.example.demo", GdprConfig.appInfos.get("demo").pkgName);
        assertEquals(1, GdprConfig.sysLogEnabled);
        assertTrue(cache.getString("last_app_task").contains("install"));
        // Both texts start with a comma and keep repeats (25-34 appears twice). So each value is
        // expected to be appended with a leading comma and without removing duplicates.
        assertEquals(",racing,card", GdprConfig.categoryText);
        assertEquals(",25-34,25-34", GdprConfig.ageText);
        assertEquals("m", GdprConfig.dominantSex);

        // Set before the reload; the last assertion expects loadLocalData to leave childrenStatus
        // at 16.
        PluginCore.setChildrenStatus(16);
        // Nulling these fields simulates a restart: only loadLocalData reading the cache can bring
        // the values back.
        GdprConfig.pubId = null;
        GdprConfig.appInfos = null;
        GdprConfig.dominantSex = null;
        AppConfigManager.getInstance().loadLocalData();
        assertEquals("demo-pubid", GdprConfig.pubId);
        assertEquals("com.example.demo", GdprConfig.appInfos.get("demo").pkgName);
        assertEquals("m", GdprConfig.dominantSex);
        assertEquals(16, GdprConfig.childrenStatus);
    }

    @Test
    public void aNewVersionIsKeptOnlyWhenItsWeightsPassElseTheUpdateTimeIsBackDated() throws Exception {
        // PluginCore.init is not called in this test, so the local data is loaded and initCallback
        // is set by hand before any fetch.
        AppConfigManager manager = AppConfigManager.getInstance();
        manager.loadLocalData();
        PluginCore.initCallback = initCallback;
        // Each of these is served under a new version and must leave last_app_cfg unset. They are
        // a lone empty weight, a lone "0:0" weight, and a cfg that is a JSON string rather than an
        // object.
        String[] rejected = {"{\"adtype_ctrl\":{\"ad_weight\":[{\"weight\":\"\"}]}}",
                "{\"adtype_ctrl\":{\"ad_weight\":[{\"weight\":\"0:0\"}]}}", "\"{not json\""};
        for (int i = 0; i < rejected.length; i++) {
            serve("v" + i, rejected[i]);
            // Zeroing the time lets the waitFor below notice when the rejection writes its
            // backdated time.
            cache.putLong("update_data_time", 0);
            manager.fetchAdConfigs();
            waitFor(() -> cache.getLong("update_data_time") != 0);
            // A rejection stores now - updateDataInterval + 3600 seconds, so only 3600 s of the
            // interval remain. For example, with an interval of 7200 at now = 100000, it stores
            // 96400. A 2 s tolerance allows for the clock moving during the fetch.
            long expected = System.currentTimeMillis() / 1000 - GdprConfig.updateDataInterval + 3600;
            assertTrue(Math.abs(cache.getLong("update_data_time") - expected) <= 2);
            assertNull(cache.getString("last_app_cfg"));
        }

        // Holds the same two weights that were each rejected alone above, yet this version is
        // expected to be kept.
        String good = "{\"pubid\":\"p1\",\"adtype_ctrl\":{\"ad_weight\":[{\"weight\":\"0:0\"},{\"weight\":\"\"}]}}";
        serve("v9", good);
        manager.fetchAdConfigs();
        waitFor(() -> events.contains("init"));
        assertEquals("p1", GdprConfig.pubId);
        // A kept version stamps update_data_time with the current time in seconds, allowing 2 s of
        // slack.
        assertEquals(System.currentTimeMillis() / 1000, cache.getLong("update_data_time"), 2);

        // The same version again is not stored, whatever it holds.
        serve("v9", rejected[1]);
        // Zeroed so that any write would show; the assertion below expects none.
        cache.putLong("update_data_time", 0);
        manager.fetchAdConfigs();
        // The init callback runs again for the repeated version, and that second event is the sign
        // the fetch has finished.
        waitFor(() -> events.size() == 2);
        assertEquals(0, cache.getLong("update_data_time"));
        assertTrue(cache.getString("last_app_cfg").contains("p1"));
    }

    @Test
    public void aTestDeviceTakesTheConfigFromTheTestHost() throws Exception {
        // Together with the package installed next, this music volume is this test's test-device
        // setup.
        activity.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        install("com.yifans.test.device");
        AppConfigManager.getInstance().loadLocalData();
        PluginCore.initCallback = initCallback;
        AppConfigManager.getInstance().fetchAdConfigs();
        waitFor(() -> events.contains("init"));
        assertEquals("test-pubid", GdprConfig.pubId);
        // Exactly one /cfg request reached a host starting with cfg.t.sdk-test.example, so the
        // config came from the test host and was fetched only once.
        assertEquals(1, requests("cfg.t.sdk-test.example", "/cfg"));
    }

    @Test
    public void theServerDomainIsPickedByWeight() {
        Set<String> picked = new HashSet<>();
        // server_domain is a comma list of host|weight, and a weight of 0 must never be drawn.
        // Over 60 draws, the chance that one of the two weight-1 hosts never shows up is 2 ×
        // 0.5^60.
        cache.put("server_domain", "a.sdk-host.example|0,b.sdk-host.example|1,c.sdk-host.example|1");
        for (int i = 0; i < 60; i++) {
            AppInitializer.getInstance().init();
            picked.add(GdprConfig.serverDomain);
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList("b.sdk-host.example", "c.sdk-host.example")), picked);

        // With every weight 0, nothing can be drawn, and init is expected to fall back to
        // api.sdk-host.example.
        cache.put("server_domain", "a.sdk-host.example|0,b.sdk-host.example|0");
        AppInitializer.getInstance().init();
        assertEquals("api.sdk-host.example", GdprConfig.serverDomain);
        // An entry with no |weight is taken as it stands.
        cache.put("server_domain", "c.sdk-host.example");
        AppInitializer.getInstance().init();
        assertEquals("c.sdk-host.example", GdprConfig.serverDomain);
    }

    @Test
    public void aConfigsServerListIsTheNextStartsWeightedDomainAndAnEmptyOneKeepsIt() throws Exception {
        AppConfigManager.getInstance().loadLocalData();
        PluginCore.initCallback = initCallback;
        // b.example is the only host with a non-zero weight in the list this kept config carries.
        serve("s1", "{\"servers_url\":\"a.example|0,b.example|100\",\"adtype_ctrl\":{\"ad_weight\":[]}}");
        AppConfigManager.getInstance().fetchAdConfigs();
        waitFor(() -> events.contains("init"));
        // A second version with an empty list is kept (last_app_version becomes s2), but it must
        // not wipe the list s1 set.
        serve("s2", "{\"servers_url\":\"\",\"adtype_ctrl\":{\"ad_weight\":[]}}");
        AppConfigManager.getInstance().fetchAdConfigs();
        waitFor(() -> events.size() == 2);
        assertEquals("s2", cache.getString("last_app_version"));

        // The next start draws from s1's list, so only b.example (weight 100) can come out.
        AppInitializer.getInstance().init();
        assertEquals("b.example", GdprConfig.serverDomain);
    }
}
