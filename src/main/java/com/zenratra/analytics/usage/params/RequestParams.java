/*
 * Adds app, network and device fields to an SLS Log item, reading them from three providers that
 * are created on demand and shared. Fields that identify the user or network are added only when
 * ConsentPolicy reports that no consent is needed. All fill and refresh methods are synchronized
 * on the class, so they never create or refresh providers at the same time. A null Log argument is
 * replaced by a local Log that is not returned to the caller.
 */
package com.zenratra.analytics.usage.params;

import com.aliyun.sls.android.sdk.model.Log;
import com.zenratra.analytics.info.AppInfo;
import com.zenratra.analytics.info.DeviceInfo;
import com.zenratra.analytics.info.NetworkInfo;
import com.zenratra.analytics.platform.AnalyticsManager;
import com.zenratra.analytics.usage.ConsentPolicy;
import com.zenratra.core.device.DeviceIdProvider;
import com.zenratra.core.plugin.AppInitializer;
import com.zenratra.core.plugin.GdprConfig;
import com.zenratra.utils.DLog;

public class RequestParams {


    /**
     * Created by initProviders, or lazily by the first fill or refresh that finds them null.
     */
    private static DeviceInfo deviceInfo;
    private static NetworkInfo netInfo;
    private static AppInfo appInfo;


    /**
     * Requires AppInitializer.application to be set. It replaces any existing providers and
     * initializes the device id source first.
     */
    public static void initProviders() {
        DeviceIdProvider.init(AppInitializer.application);
        deviceInfo = new DeviceInfo(AppInitializer.application);
        appInfo = new AppInfo(AppInitializer.application);
        netInfo = new NetworkInfo(AppInitializer.application);
    }


    public static synchronized void fillAppInfo(Log logItem) {
        if(logItem == null) logItem = new Log();
        try {
            if (appInfo == null) {
                appInfo = new AppInfo(AppInitializer.application);
            }
            // These fields are read before refresh and _pid and _pubid after it, so only the
            // latter reflect the refreshed state.
            logItem.PutContent("_app_name", appInfo.appName);
            logItem.PutContent("_app_pkg", appInfo.packageName);
            logItem.PutContent("_appkey", appInfo.appKey);
            logItem.PutContent("_appv", appInfo.versionName);
            logItem.PutContent("_sdkv", appInfo.sdkVersion);
            logItem.PutContent("_ver", appInfo.protocolVersion);
            appInfo.refresh();
            logItem.PutContent("_pid", appInfo.pid);
            logItem.PutContent("_pubid", appInfo.channel);
            // _uid is added only when consent is not required.
            if(!ConsentPolicy.needsConsent()) {
                logItem.PutContent("_uid", appInfo.token); // uid 获取用户
            }
        } catch (Exception e) {
            // A failure stops filling, but fields already put stay on the log.
            DLog.e("Statistics RequestParams getAppInfo error", e);
        }
    }


    public static synchronized void fillNetInfo(Log logItem) {

        if(logItem == null) logItem = new Log();
        try {
            if (netInfo == null) {
                netInfo = new NetworkInfo(AppInitializer.application);
            }
            // The network state is refreshed on every call before it is read, and _net_type is
            // always sent.
            netInfo.refreshNetwork();
            logItem.PutContent("_net_type", netInfo.netType);
            // Operator, country and every IP field are sent only when consent is not required.
            if(!ConsentPolicy.needsConsent()) {
                logItem.PutContent("_operator", netInfo.simOperatorName); // 运营商 SIM 卡
                logItem.PutContent("_pcode", netInfo.simCountryIso); // 国家编码
                logItem.PutContent("_mcode", netInfo.simOperatorCode); // 运营商 移动/联通/电信
                logItem.PutContent("_cell_ip", netInfo.localIp);
                logItem.PutContent("_dev_ip", netInfo.ip);
                logItem.PutContent("_wifi_ip", netInfo.wifiIp);
            }
        }
        catch (Exception e) {
            DLog.e("Statistics RequestParams getNetInfo error", e);
        }
    }


    public static synchronized void fillDeviceInfo(Log logItem) {

        if(logItem == null) logItem = new Log();
        try {
            if(deviceInfo == null) {
                deviceInfo = new DeviceInfo(AppInitializer.application);
            }
            deviceInfo.refreshLocale();
            // _gid is the only consent-gated device field; the ad id and zenratra id below are
            // always added.
            if(!ConsentPolicy.needsConsent()) {
                logItem.PutContent("_gid", deviceInfo.installSource);
            }
            logItem.PutContent("_reg", deviceInfo.country); // 设备所在国家
            logItem.PutContent("_lang", deviceInfo.language);
            logItem.PutContent("_osv", deviceInfo.buildVersion);
            logItem.PutContent("_tzone", deviceInfo.timeZone);
            logItem.PutContent("_model", deviceInfo.deviceModel);
            logItem.PutContent("_tid", deviceInfo.terminalId);
            logItem.PutContent("_user_agent", deviceInfo.userAgent);
            logItem.PutContent("_resolution", deviceInfo.screenSize);

            logItem.PutContent("_adjust_id",  AnalyticsManager.getAdid());

            logItem.PutContent("_zenratra_id", GdprConfig.zenratraId);
        }
        catch (Exception e) {
            DLog.e("Statistics RequestParams getDeviceInfo error", e);
        }
    }


    /**
     * Creates any missing provider, then refreshes all three without writing a log. Synchronized
     * like the fill methods, which read the same providers.
     */
    public static synchronized void refreshAll() {

        // The refresh order is network, app, device. With no catch here, an exception stops the
        // remaining refreshes and reaches the caller.
        if (netInfo == null) {
            netInfo = new NetworkInfo(AppInitializer.application);
        }
        netInfo.refreshNetwork();

        if (appInfo == null) {
            appInfo = new AppInfo(AppInitializer.application);
        }
        appInfo.refresh();

        if(deviceInfo == null) {
            deviceInfo = new DeviceInfo(AppInitializer.application);
        }
        deviceInfo.refreshLocale();
    }

}
