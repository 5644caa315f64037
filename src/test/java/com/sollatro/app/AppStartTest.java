/*
 * Checks the state Robolectric's application start leaves in the plugin core, then takes
 * AppActivity through its full lifecycle. The log captured before the test and all log lines after
 * it go to standard output.
 */
package com.sollatro.app;

import com.zenratra.core.plugin.AppInitializer;
import com.zenratra.core.plugin.BaseApplication;
import com.zenratra.core.plugin.ConsentAgreement;
import com.zenratra.core.plugin.GdprConfig;
import com.zenratra.core.plugin.PluginCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The README's start command: launches the app and prints its log. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        // Lines logged while the application was created, before the stream is set, are printed
        // here; later lines go straight to System.out.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg);
        }
        ShadowLog.stream = System.out;
        StubServer.start();
    }

    @Test
    public void appStartsAndTheActivityLifecycleReachesTheSdkParts() {
        // The application initializer has run: first_run_app reads 0, the app key is set and the
        // cache directory exists.
        assertTrue(AppInitializer.application instanceof BaseApplication);
        assertEquals(0, AppInitializer.cache.getInt("first_run_app"));
        assertEquals("demo-app-key", GdprConfig.appKey);
        assertTrue(new File(GdprConfig.cacheDir).isDirectory());

        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        // AppActivity.getContext hands back the activity just built.
        assertSame(controller.get(), AppActivity.getContext());
        PluginCore.addConsentCallback(new ConsentAgreement() {
            public void agree() {
            }

            public void disagree() {
            }
        });
        // Taking the activity down to destroy clears the consent callbacks added while it was
        // live.
        controller.pause().stop().destroy();
        assertTrue(PluginCore.consentCallbacks.isEmpty());
    }
}
