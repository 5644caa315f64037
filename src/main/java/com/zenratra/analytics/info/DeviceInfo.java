/*
 * Captures device attributes into public fields once, at construction, and refreshLocale later
 * re-reads only the country, language and time zone. A null context leaves every field null. The
 * terminal id is persisted in AppInitializer.cache, so it stays the same across instances for as
 * long as that cache keeps it.
 */
package com.zenratra.analytics.info;

import android.content.Context;
import android.text.TextUtils;

import com.zenratra.analytics.usage.Md5Util;
import com.zenratra.core.device.DeviceIdProvider;
import com.zenratra.core.plugin.AppInitializer;
import com.zenratra.core.plugin.GdprConfig;
import com.zenratra.utils.DLog;
import com.zenratra.utils.DeviceUtils;
import com.zenratra.utils.LocalUtils;

public class DeviceInfo {

    public DeviceInfo(Context context) {
        if(context == null){
            return;
        }

        // 设备国家
        String configuredCountry = GdprConfig.country;
        // GdprConfig.country takes precedence over the device country, and either is lowercased,
        // so "US" becomes "us".
        this.country = (TextUtils.isEmpty(configuredCountry) ? DeviceUtils.getCountry() : configuredCountry).toLowerCase();

        // 设备语言
        this.language = LocalUtils.getLanguage();

        // System 版本号
        this.buildVersion = DeviceUtils.getBuildVersion();

        // 时区
        this.timeZone = DeviceUtils.getTimeZone();

        // 设备品牌和型号
        this.deviceModel = DeviceUtils.getPhoneBrand() + " " + DeviceUtils.getPhoneModel();

        // If AppInitializer.cache is null or fails, the exception is logged and terminalId stays
        // null, while the fields after this block are still filled.
        try{

            // 设备ID
            String gdpr_terminalId = AppInitializer.cache.getString("gdpr_terminalId");
            if(TextUtils.isEmpty(gdpr_terminalId)){
                // Generated only when no id is cached: the MD5 of the device id plus the current
                // millisecond time, so two fresh generations differ even on the same device.
                gdpr_terminalId = Md5Util.md5(DeviceIdProvider.getDeviceId() + System.currentTimeMillis());
                AppInitializer.cache.put("gdpr_terminalId", gdpr_terminalId);
            }
            this.terminalId = gdpr_terminalId;

        } catch (Exception e) {
            DLog.e(e);
        }

        // Web UserAgent
        String userAgent_ = System.getProperty("http.agent");
        // The http.agent system property may be unset; an empty string is stored instead of null.
        this.userAgent = (TextUtils.isEmpty(userAgent_) ? "" : userAgent_);

        // 屏幕分辨率
        this.screenSize = DeviceUtils.getHeightAndWidth(context);

        // 安装渠道
        String installSource_ = DeviceIdProvider.getInstallSource(context);
        this.installSource = (TextUtils.isEmpty(installSource_) ? "" : installSource_);
    }

    /**
     * Re-applies the constructor's rules for these three fields only; every other field keeps its
     * construction value.
     */
    public void refreshLocale() {

        // 设备国家
        String configuredCountry = GdprConfig.country;
        this.country = (TextUtils.isEmpty(configuredCountry) ? DeviceUtils.getCountry() : configuredCountry).toLowerCase();

        // 设备语言
        this.language = LocalUtils.getLanguage();

        // 时区
        this.timeZone = DeviceUtils.getTimeZone();
    }

    // 设备国家
    public String country;

    // 设备语言
    public String language;

    // System 版本号
    public String buildVersion;

    // 时区
    public String timeZone;

    // 设备品牌和型号
    public String deviceModel;

    // 设备ID
    public String terminalId;

    // Web UserAgent
    public String userAgent;

    // 屏幕分辨率
    public String screenSize;

    // 安装渠道
    public String installSource;
}
