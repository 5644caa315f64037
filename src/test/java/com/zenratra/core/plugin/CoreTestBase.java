/*
 * Static state in PluginCore and GdprConfig outlives a single test, so setUpCore puts back every
 * field the tests touch before anything runs. The order matters: the activity is built only after
 * the reset and the fresh update time, because its startup and the resume that follows already
 * read them. Subclasses then drive PluginCore and read results through cache, events, waitFor and
 * requests.
 */
package com.zenratra.core.plugin;

import android.app.Activity;
import android.os.Looper;

import com.sollatro.app.AppActivity;
import com.zenratra.utils.CacheUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The app started under Robolectric, the stand-in server up and PluginCore's first-call state back. */
public abstract class CoreTestBase {
    protected Activity activity;
    protected CacheUtils cache;
    /** What the consent callback and the init callback were told, in order. */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    protected final CallbackListener initCallback = () -> events.add("init");
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Before
    public void setUpCore() throws Exception {
        StubServer.start();
        StubServer.clearReceived();
        System.clearProperty("stubserver.data");
        System.clearProperty("stubserver.geo.cty");
        System.clearProperty("stubserver.geo.code");
        System.clearProperty("stubserver.geo.eu");
        // initialized is private, so reflection is used to clear it and bring back PluginCore's
        // first-call behaviour for each test.
        Field initialized = PluginCore.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
        PluginCore.consentCallbacks.clear();
        PluginCore.dialogShowing = false;
        PluginCore.initCallback = null;
        GdprConfig.isEu = -1;
        GdprConfig.agreePolicy = false;
        GdprConfig.confirmedGdpr = false;
        GdprConfig.gdprRequired = true;
        GdprConfig.notifyOnConsent = false;
        GdprConfig.ipAddress = null;
        GdprConfig.appVersion = null;
        GdprConfig.geoInterval = 0;
        // Taken from AppInitializer, so tests read and write the same store the code under test
        // uses.
        cache = AppInitializer.cache;
        // Configs count as fresh, so the geo callback and the SDK's resume fetch none unless a test asks.
        cache.putLong("update_data_time", System.currentTimeMillis() / 1000);
        // setup() takes the activity through create, start and resume; it runs after the reset so
        // startup sees the cleared state.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // consentCallbacks was cleared above, so this is the only callback each test starts with.
        PluginCore.addConsentCallback(new ConsentAgreement() {
            public void agree() {
                events.add("agree");
            }

            public void disagree() {
                events.add("disagree");
            }
        });
    }

    /** Has the stand-in server serve this cloud config (with the stand-in's app infos). */
    protected void serve(String version, String cfg) throws Exception {
        // The path is relative to the working directory the tests run from. REPLACE_EXISTING lets
        // serve be called again within one test.
        Files.copy(Paths.get("stubs/stubserver/data/appinfo.json"), new File(data.getRoot(), "appinfo.json").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // cfg is inserted raw, so it must already be JSON text. For example, serve("s1", "{}")
        // writes {"version":"s1","cfg":{}}.
        Files.write(new File(data.getRoot(), "config.json").toPath(),
                ("{\"version\":\"" + version + "\",\"cfg\":" + cfg + "}").getBytes("UTF-8"));
        // Set after both files are written, so StubServer is pointed at the folder only once it is
        // complete.
        System.setProperty("stubserver.data", data.getRoot().getPath());
    }

    /** Runs the main looper until the condition holds (background replies post to it). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 250 tries 20 ms apart, about 5 s plus idling time, before the test fails.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /**
     * Matches hosts by prefix and paths exactly. For example, prefixes "geo" and "g." with "/g"
     * together count geo requests to either host form.
     */
    protected static int requests(String hostPrefix, String path) {
        int n = 0;
        for (StubServer.Received r : StubServer.received()) {
            if (r.host.startsWith(hostPrefix) && r.path.equals(path)) {
                n++;
            }
        }
        return n;
    }
}
