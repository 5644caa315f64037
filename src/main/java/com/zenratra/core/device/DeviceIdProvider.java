/*
 * Returns a device id that is worked out once per process and then held in a static field under
 * the class lock. The id is the system ANDROID_ID. When that is empty, it falls back to a value
 * kept in AppInitializer.cache, and creates and saves a random one the first time. init only
 * stores the application context; without it, AppInitializer.application is used instead.
 */
package com.zenratra.core.device;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.zenratra.core.plugin.AppInitializer;
import com.zenratra.utils.DLog;

import java.util.UUID;

/**
 * 设备标识：系统的 ANDROID_ID；系统没有时生成一个随机标识并保存在缓存 device_id 中。
 */
public final class DeviceIdProvider {

    private static Context context;
    private static String deviceId;

    private DeviceIdProvider() {
    }

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static synchronized String getDeviceId() {
        // An empty result is not held as final: if no id could be found, the next call tries
        // again.
        if (TextUtils.isEmpty(deviceId)) {
            Context c = context != null ? context : AppInitializer.application;
            String id = c == null ? null
                    : Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(id) && AppInitializer.cache != null) {
                id = AppInitializer.cache.getString("device_id");
                if (TextUtils.isEmpty(id)) {
                    // A UUID without dashes is 32 hex characters; saving it under device_id keeps
                    // the same id across launches when ANDROID_ID stays empty.
                    id = UUID.randomUUID().toString().replace("-", "");
                    AppInitializer.cache.put("device_id", id);
                }
            }
            deviceId = id;
        }
        return deviceId;
    }

    /**
     * 安装来源（安装器包名），取不到时为 null。
     */
    public static String getInstallSource(Context context) {
        try {
            // The installer name can also be null without any exception, for example for apps
            // installed through adb.
            return context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (Exception e) {
            DLog.e(e);
            return null;
        }
    }
}
