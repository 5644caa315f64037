/*
 * Checks Md5Util hashing and how AppInfo and DeviceInfo derive their identifiers from the
 * GdprConfig statics and the shared AppInitializer.cache. These statics live for the whole
 * process, so the pid test nulls them before and after its checks.
 */
package com.zenratra.analytics.info;

import com.zenratra.analytics.usage.Md5Util;
import com.zenratra.core.device.DeviceIdProvider;
import com.zenratra.core.plugin.AppInitializer;
import com.zenratra.core.plugin.GdprConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    @Test
    public void md5IsLowerHexOrEmpty() {
        // The hash is lowercase hex, and both the empty string and null give an empty string
        // rather than a hash or an exception.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.md5("abc"));
        assertEquals("", Md5Util.md5(""));
        assertEquals("", Md5Util.md5(null));
    }

    @Test
    public void pidFallsBackToCacheThenZeroAndSetsToken() {
        // pid is taken from GdprConfig.appId first, then from the cached "_pid", and is "0" if
        // neither is set. token is the MD5 of the device id followed by the pid.
        GdprConfig.pubId = null;
        GdprConfig.appId = null;
        AppInfo info = new AppInfo(RuntimeEnvironment.getApplication());
        assertEquals("0", info.pid);
        assertEquals(Md5Util.md5(DeviceIdProvider.getDeviceId() + "0"), info.token);

        AppInitializer.cache.put("_pid", "77");
        assertEquals("77", new AppInfo(RuntimeEnvironment.getApplication()).pid);
        GdprConfig.appId = "5";
        GdprConfig.pubId = "pub";
        info = new AppInfo(RuntimeEnvironment.getApplication());
        assertEquals("5", info.pid);
        // channel comes from GdprConfig.pubId when it is set.
        assertEquals("pub", info.channel);
        GdprConfig.appId = null;
        GdprConfig.pubId = null;
    }

    @Test
    public void terminalIdIsMadeOnceAndKept() {
        // The first DeviceInfo makes a 32-character terminal id and stores it under
        // "gdpr_terminalId". A second instance reads the same value back instead of making a new
        // one.
        String id = new DeviceInfo(RuntimeEnvironment.getApplication()).terminalId;
        assertNotNull(id);
        assertEquals(32, id.length());
        assertEquals(id, AppInitializer.cache.getString("gdpr_terminalId"));
        assertEquals(id, new DeviceInfo(RuntimeEnvironment.getApplication()).terminalId);
    }
}
