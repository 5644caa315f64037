package com.zenratra.analytics.info;

import android.content.Context;
import android.text.TextUtils;

import com.zenratra.analytics.usage.Md5Util;
import com.zenratra.core.device.DeviceIdProvider;
import com.zenratra.core.plugin.AppInitializer;
import com.zenratra.core.plugin.GdprConfig;
import com.zenratra.utils.AppUtils;

/**
 * Application identity fields sent with analytics. All of them stay null when the context is null.
 */
public class AppInfo {

    public AppInfo(Context context) {
        if(context == null){
            return;
        }

        // 包名
        packageName = AppUtils.getPackageName(context);

        // App应用名称
        appName = AppUtils.getAppName(context);

        // App Key
        String appKey_ = GdprConfig.appKey;
        // GdprConfig takes precedence, with the manifest meta-data APP_KEY as the fallback. A
        // missing key becomes "" rather than null.
        if(TextUtils.isEmpty(appKey_)) {
            appKey_ = AppUtils.getMetaDataInApp(AppInitializer.application, "APP_KEY");
        }

        this.appKey = TextUtils.isEmpty(appKey_) ? "" : appKey_;

        // App version
        versionName = AppUtils.getVersionName(context);
        // SDK Version
        sdkVersion = String.valueOf(9999);

        // 协议版本
        protocolVersion = "v3";
        refresh();
    }

    public void refresh() {

        //渠道更新
        if(TextUtils.isEmpty(appKey)) {
            appKey = AppUtils.getMetaDataInApp(AppInitializer.application, "APP_KEY");
        }
        // Channel, pid and token are set together, and only while channel is empty. If
        // GdprConfig.pubId is empty, every refresh recomputes them.
        if (TextUtils.isEmpty(channel)) {
            channel = GdprConfig.pubId;
            pid = GdprConfig.appId;
            if(TextUtils.isEmpty(pid)){
                if(AppInitializer.cache != null) {
                    pid = AppInitializer.cache.getString("_pid");
                }
                // With no configured or cached pid, "0" is used, giving token = md5(deviceId +
                // "0").
                if(TextUtils.isEmpty(pid)){
                    pid = "0";
                }
            }
            token = Md5Util.md5(DeviceIdProvider.getDeviceId() + pid);
        }
    }

    // 包名
    public String packageName;

    // App应用名称
    public String appName;

    // App版本
    public String versionName;

    // App key
    public String appKey;

    // 渠道
    public String channel;

    // SDK Version
    public String sdkVersion;

    // 协议版本
    public String protocolVersion;

    // pid
    public String pid;

    // token
    public String token;
}
