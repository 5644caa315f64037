/*
 * Runs the SDK start-up once when the process is created, in a fixed order. application is
 * assigned before init, so code that falls back to AppInitializer.application, such as
 * DeviceIdProvider, finds it set during the calls that follow.
 */
package com.zenratra.core.plugin;

import android.app.Application;

import com.zenratra.analytics.auth.AuthManager;
import com.zenratra.analytics.platform.AnalyticsManager;
import com.zenratra.analytics.usage.ForegroundMonitor;
import com.zenratra.analytics.usage.params.RequestParams;

/**
 * 应用入口：基础初始化后启动统计、前后台监听、请求参数和账号模块。
 */
public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppInitializer.application = this;
        AppInitializer.getInstance().init();
        AnalyticsManager.initialize();
        ForegroundMonitor.getInstance().init();
        RequestParams.initProviders();
        AuthManager.init();
    }
}
