/*
 * Keeps the cloud ad configuration in AppInitializer.cache and copies it into static GdprConfig
 * fields. loadLocalData runs at startup from cached values only. fetchAdConfigs downloads a new
 * config, or on a test device one from a fixed test host, and saves it when its version changed
 * and its weights pass hasValidWeight. It then calls loadAppConfig(true), which reparses
 * last_app_cfg, marks the config loaded and calls PluginCore.initCallback. fetchAppInfo separately
 * downloads the app-category list that parseInstalledInfos matches against installed packages.
 * AppInitializer.init must run first, since these methods read AppInitializer.cache and use
 * GdprConfig.serverDomain and appKey.
 */
package com.zenratra.core.plugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.Log;

import com.zenratra.core.device.DeviceIdProvider;
import com.zenratra.core.device.SysLogChecker;
import com.zenratra.utils.AppUtils;
import com.zenratra.utils.DLog;
import com.zenratra.utils.DeviceUtils;
import com.zenratra.utils.ImgLoader;
import com.zenratra.utils.LocalUtils;
import com.zenratra.utils.http.Callback;
import com.zenratra.utils.http.HttpUtils;
import com.zenratra.utils.http.Request;
import com.zenratra.utils.http.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用配置管理器。
 * 负责管理广告配置、应用信息和用户行为分析数据。
 */
public final class AppConfigManager {

    private AppConfigManager() {
    }

    /**
     * The holder class is loaded on the first getInstance call, so the instance is created lazily,
     * and JVM class initialization makes that creation happen once even across threads.
     */
    private static class InstanceHolder {
        private static final AppConfigManager INSTANCE = new AppConfigManager();
    }

    public static AppConfigManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 加载本地缓存的应用数据。
     * 从本地缓存中读取应用启动、GDPR、广告配置和应用信息数据。
     */
    public void loadLocalData() {

        // 设备和网络信息
        GdprConfig.deviceId = DeviceIdProvider.getDeviceId();
        // These keys are written by GeoUpdater's response handler, so before the first geo answer
        // they hold whatever the cache returns for absent keys.
        GdprConfig.ipAddress = AppInitializer.cache.getString("ip");
        GdprConfig.ipFeature = AppInitializer.cache.getString("ipfeature");
        GdprConfig.isEu = AppInitializer.cache.getInt("is_eu");
        GdprConfig.country = AppInitializer.cache.getString("geo_cty");
        GdprConfig.geoCode = AppInitializer.cache.getString("geo_areacode");
        GdprConfig.language = LocalUtils.getLanguage();
        GdprConfig.totalMemory = DeviceUtils.getTotalMemory(AppInitializer.application);
        DLog.d("total_memory: " + GdprConfig.totalMemory);

        // GDPR隐私配置
        GdprConfig.agreePolicy = AppInitializer.cache.getBoolean("agree_policy");
        GdprConfig.confirmedGdpr = AppInitializer.cache.getBoolean("confirm_gdpr");
        
        // 账户配置
        String accountToken = AppUtils.getMetaDataInApp(AppInitializer.application, "ACCOUNT_TOKEN");
        // 20 is used when agree_children has never been stored.
        GdprConfig.childrenStatus = AppInitializer.cache.getInt("agree_children", 20);
        
        // An empty ACCOUNT_TOKEN leaves accountToken unchanged; otherwise every '@' is removed, so
        // "a@b@c" becomes "abc".
        if (TextUtils.isEmpty(accountToken)) {
            DLog.d("AppManager_initLocalAppData getMetaDataInApp ACCOUNT_TOKEN is null !");
        } else {
            // 移除特殊字符
            GdprConfig.accountToken = accountToken.replace("@", "");
        }

        // 如果需要 GDPR 且不在欧盟，则默认同意隐私协议。
        if (GdprConfig.gdprRequired && GdprConfig.isEu == 0) {
            GdprConfig.agreePolicy = true;
            GdprConfig.confirmedGdpr = true;
        }

        if (DLog.isDebug()) {
            DLog.d("gdpr info confirm_gdpr="
                    + GdprConfig.confirmedGdpr + ",iseu=" + GdprConfig.isEu + ",agree="
                    + GdprConfig.agreePolicy);
        }
        
        // 发布者ID
        String pubid = AppInitializer.cache.getString("pubid");
        // The cached pubid holds only until a cached config is loaded below, because loadAppConfig
        // overwrites pubId, with "" when the config has no pubid.
        if (!TextUtils.isEmpty(pubid)) {
            GdprConfig.pubId = pubid;
        }
        
        // 设置默认域名
        GdprConfig.setDomains("geo.$DM$/g:50,g.$DM$/g:50");
        // serverDomain is chosen in AppInitializer.init, so init must run before this.
        GdprConfig.imgBaseUrl = "https://img." + GdprConfig.serverDomain;
        
        try {
            parseInstalledInfos(AppInitializer.cache.getString("last_app_info"));
            // fetchAdConfigs compares each downloaded version with appVersion, so a config is
            // stored again only when its version changes.
            GdprConfig.appVersion = AppInitializer.cache.getString("last_app_version");
            loadAppConfig(false);
        } catch (Exception e) {
            DLog.e("appData error", e);
        }
    }

    /**
     * 从服务器获取并更新广告配置。
     * 同时更新应用信息；云端配置版本变化时保存到本地，测试设备改用测试配置。
     */
    public void fetchAdConfigs() {

        //只有联网情况下，才去获取服务器数据
        if (DeviceUtils.isNetworkAvailable(AppInitializer.application)) {
        	// The app-info request is sent alongside the config request, and neither depends on
        	// the other's response.
        	fetchAppInfo();
            if (DLog.isDebug()) {
                DLog.d("adconfigs_[updatedata] --------");
            }
            HttpUtils.get(GdprConfig.buildConfigUrl(GdprConfig.serverDomain, GdprConfig.appKey,
                            GdprConfig.deviceId, GdprConfig.language),
                    new Callback() {
                        @Override
                        public void onFailure(Request request, IOException e) {
                            DLog.e(e);
                        }

                        @Override
                        public void onResponse(Response response) {
                            try {
                                // The body is decoded with appKey before JSON parsing; a wrong key
                                // or malformed JSON ends in the catch below, so nothing is saved
                                // or loaded.
                                String strRes = new String(
                                        response.responseContent, "utf-8");
                                strRes = LocalUtils.decode(strRes, GdprConfig.appKey);

                                if (AppUtils.getMetaDataInDebug(AppInitializer.application, "SHOW_ADCONFIGS_JSON")) {
                                    DLog.d("[adconfigs_updateData]\n" + strRes);
                                }

                                JSONObject jsonObject = new JSONObject(strRes);
                                String controlContent = jsonObject.optString("cfg");
                                // The test-device check comes only after the normal host has
                                // answered, so a test device still needs that response before the
                                // test config is requested.
                                boolean testDevice = isTestDevice(AppInitializer.application);

                                if (DLog.isDebug()) {
                                    DLog.d("[isTestDeviceDebugModle] is DebugModle: " + testDevice);
                                }
                                if (testDevice) {
                                    fetchTestConfigs();
                                    // Returning here skips the version comparison;
                                    // fetchTestConfigs calls loadAppConfig(true) itself when its
                                    // own response arrives.
                                    return;
                                }

                                // An empty version, or one equal to GdprConfig.appVersion, saves
                                // nothing, and loadAppConfig below rereads the config already
                                // cached.
                                String version = jsonObject.optString("version");
                                //如果跟上次保存的版本号不一致，才保存json数据到本地
                                if (!TextUtils.isEmpty(version) && !version.equals(GdprConfig.appVersion)) {
                                    // When the weights fail, neither the config nor the version is
                                    // saved, so appVersion stays old and the next fetch tries the
                                    // same version again.
                                    if (hasValidWeight(controlContent)) {
                                        String campaign = jsonObject.optString("campaign");
                                        String task = jsonObject.optString("task");
                                        AppInitializer.cache.put("last_app_cfg", controlContent);
                                        AppInitializer.cache.put("last_app_campaign", campaign);
                                        AppInitializer.cache.put("last_app_task", task);
                                        AppInitializer.cache.put("last_app_version", version);
                                        GdprConfig.appVersion = version;
                                        // update_data_time is kept in seconds, unlike the
                                        // millisecond geo and first-start times.
                                        long updateDataTime = System.currentTimeMillis() / 1000;
                                        AppInitializer.cache.putLong("update_data_time", updateDataTime);
                                    } else 	{
                                        if(DLog.isDebug())
                                            DLog.e("--- the remote_ad weight configs is error, use location configs ---");
                                        // This back-dates the stored time by updateDataInterval −
                                        // 3600 seconds. With updateDataInterval 7200 and now at
                                        // 100000 s, it stores 96400.
                                        long updateDataTime = System.currentTimeMillis() / 1000 - GdprConfig.updateDataInterval + 3600;//优先使用旧缓存
                                        AppInitializer.cache.putLong("update_data_time", updateDataTime);
                                    }
                                }
                                // This runs whether or not anything was saved, so configLoaded and
                                // initCallback fire on every parsed response as long as some
                                // config is cached.
                                loadAppConfig(true);
                            } catch (Exception e) {
                                DLog.e("Receive cfg data Error!!!", e);
                            }
                        }
                    });
        }
    }

    /**
     * 检查广告配置是否有效。
     * 验证广告权重配置中是否存在有效的权重值。
     *
     * @param cfg 广告配置JSON字符串
     * @return 如果配置有效返回true，否则返回false
     */
    private boolean hasValidWeight(String cfg) {
        // Only a single-entry ad_weight array is inspected: [{"weight":"0:0"}] or an empty weight
        // gives false, and [{"weight":"3:1"}] gives true. An empty or multi-entry array gives true
        // unchecked. An unparsable cfg, a missing adtype_ctrl or ad_weight (null, then a
        // NullPointerException) or a non-object entry ends in the catch and returns false.
        try {
            JSONObject cfgJson = new JSONObject(cfg);
            JSONObject adTypeCtrl = cfgJson.optJSONObject("adtype_ctrl");
            JSONArray weight = adTypeCtrl.optJSONArray("ad_weight");
            if (weight.length() == 1) {
                JSONObject obj = (JSONObject) weight.get(0);
                String w = obj.optString("weight");
                return !TextUtils.isEmpty(w) && !"0:0".equals(w);
            } else {
            	return true;
            }
        } catch (Exception e) {
            DLog.e(e);
            return false;
        }
    }


    /**
     * 从测试服务器获取测试配置。
     * 用于在调试模式下获取测试用的广告配置。
     */
    private void fetchTestConfigs() {
        if (DLog.isDebug()) {
            DLog.d("adconfigs_[testdata] --------");
        }
        // Same config URL as fetchAdConfigs, but built on a fixed test host instead of
        // serverDomain.
        HttpUtils.get(GdprConfig.buildConfigUrl(
                        "t.sdk-test.example", GdprConfig.appKey,
                        GdprConfig.deviceId, GdprConfig.language),
                new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        // Failures are logged only in debug mode, and nothing in the cache
                        // changes.
                        if (DLog.isDebug()) {
                            Log.d("SDK_9999", "update cfg data onFailure");
                        }
                    }

                    @Override
                    public void onResponse(Response response) {
                        try {
                            String strRes = new String(
                                    response.responseContent, "utf-8");
                            strRes = LocalUtils.decode(strRes, GdprConfig.appKey);

                            if (AppUtils.getMetaDataInDebug(AppInitializer.application, "SHOW_ADCONFIGS_JSON")) {
                                DLog.d("[adconfigs_getRemoteTestData]\n" + strRes);
                            }

                            JSONObject jsonObject = new JSONObject(strRes);
                            String controlContent = jsonObject.optString("cfg");
                            // There is no version check here, and last_app_version and appVersion
                            // are not written, so every test response with valid weights replaces
                            // the cached config.
                            if (hasValidWeight(controlContent)) {
                            	String campaign = jsonObject.optString("campaign");
                            	String task = jsonObject.optString("task");
                            	AppInitializer.cache.put("last_app_cfg", controlContent);
                            	AppInitializer.cache.put("last_app_campaign", campaign);
                            	AppInitializer.cache.put("last_app_task", task);
								long updateDataTime = System.currentTimeMillis() / 1000;
								AppInitializer.cache.putLong("update_data_time", updateDataTime);
							} else {
								if(DLog.isDebug())
									DLog.e("--- the test remote_ad weight configs is error, use location configs ---");
								// The same back-dating of update_data_time as in fetchAdConfigs
								// applies when the weights fail.
								long updateDataTime = System.currentTimeMillis() / 1000 - GdprConfig.updateDataInterval + 3600;
								AppInitializer.cache.putLong("update_data_time", updateDataTime);
							}
                            loadAppConfig(true);
                        } catch (Exception e) {
                            DLog.e("update cfg data error", e);
                        }
                    }
                });
    }

    /**
     * 通过检查媒体音量和测试包是否安装判断是否为测试设备。
     *
     * @param context 上下文对象
     * @return 如果是测试设备返回true，否则返回false
     */
    public boolean isTestDevice(Context context) {
        if (DLog.isDebug()) {
            DLog.d("[isTestDeviceDebugModle] start check device modle");
        }
        if (context == null) {
            return false;
        }
        boolean testDevice = false;
        try {
            // Both checks must hold: media volume exactly 3 and the fixed package found.
            // getApplicationInfo throws when the package is absent, so that case returns false
            // through the catch. MATCH_UNINSTALLED_PACKAGES also matches a package uninstalled
            // with its data kept.
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int current = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (DLog.isDebug()) {
                DLog.d("[isTestDeviceDebugModle] current = " + current);
            }
            ApplicationInfo requiredInfo = context.getPackageManager()
                    .getApplicationInfo("com.yifans.test.device",
                            PackageManager.MATCH_UNINSTALLED_PACKAGES);
            testDevice = current == 3 && requiredInfo != null;
            if (DLog.isDebug()) {
                DLog.d("[isTestDeviceDebugModle] Device has open debugModle: " + testDevice);
            }
        } catch (Exception ex) {
            return false;
        }
        return testDevice;
    }

    /**
     * 解析应用信息。
     * 从JSON数组中解析应用配置信息，以应用名为键。
     *
     * @param jArray 应用信息数组
     */
    private Map<String, AppInfo> parseAppInfo(JSONArray jArray) {
    	// A new map is returned on each call, so a null or empty array yields an empty map and
    	// clears appInfos.
    	Map<String, AppInfo> map = new HashMap<String, AppInfo>();
        if (jArray == null || jArray.length() == 0) {
            return map;
        }
        try {
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject obj = (JSONObject) jArray.get(i);
                AppInfo info = new AppInfo();
                info.name = obj.optString("name");
                info.pkgName = obj.optString("pkgname");
                info.uri = obj.optString("uri");
                info.webUrl = obj.optString("weburl");
                // Entries are keyed by name, so a later entry with the same name replaces an
                // earlier one, and all unnamed entries share the key "". A non-object entry throws
                // ClassCastException, which is not caught here but in loadAppConfig.
                map.put(info.name, info);
            }
        } catch (JSONException e) {
            DLog.e(e);
        }
        return map;
    }

    /**
     * 解析控制规则。
     * 从JSON数组中解析广告控制条件及其优先级。
     *
     * @param jArray 控制规则数组
     */
    private List<AdCondition> parseControlRules(JSONArray jArray) {
        List<AdCondition> list = new ArrayList<AdCondition>();
        if (jArray == null) {
            return list;
        }
        try {
            AdCondition ctrl;
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject object = (JSONObject) jArray.get(i);
                ctrl = new AdCondition();
                ctrl.expression = object.optString("condition");
                // A rule without priority gets 1 and one without a condition gets an empty
                // expression; array order is kept.
                ctrl.priority = object.optInt("priority", 1);
                list.add(ctrl);
            }
        } catch (JSONException e) {
            DLog.e(e);
        }
        return list;
    }

    /**
     * 加载应用配置。
     * 从本地缓存的云端配置中填充广告配置、应用信息和用户行为分析数据。
     *
     * @param fromNetwork 如果为true，加载完成后标记配置已加载并通知初始化回调
     */
    public void loadAppConfig(boolean fromNetwork) {
        // 云端广告
        String cfg = AppInitializer.cache
                .getString("last_app_cfg");
        // With no cached config this returns before anything is set, so configLoaded is untouched
        // and initCallback is not called even when fromNetwork is true.
        if (TextUtils.isEmpty(cfg)) {
            return;
        }
        try {
            DLog.d("init app cfg");
            // Fields are assigned one by one, so an exception partway through leaves earlier
            // fields updated and later ones as before. It also skips configLoaded and
            // initCallback.
            JSONObject json = new JSONObject(cfg);

            // DEBUG模式
            if (json.optInt("debug") == 1) {
                // The flag can only switch debug logging on; a config without it leaves the
                // current state.
                DLog.setDebug(true);
            }
            // 类别
            GdprConfig.category = json.optString("category");
            GdprConfig.serversUrl = json.optString("servers_url");
            // The weighted host list that the next start's init picks its server domain from.
            if (!TextUtils.isEmpty(GdprConfig.serversUrl)) {
                AppInitializer.cache.put("server_domain", GdprConfig.serversUrl);
            }
            GdprConfig.pubAccount = json.optString("pubaccount");
            GdprConfig.appFeature = json.optString("appfeature");
            GdprConfig.notifyIconUrl = json.optString("icon");

            // 控制规则
            GdprConfig.ctrlRules = parseControlRules(json.optJSONArray("ctrl"));

            if (!TextUtils.isEmpty(GdprConfig.notifyIconUrl)) {
                // A non-empty icon value is turned into a full image URL on serverDomain and
                // prefetched, so notifyIconUrl holds the built URL afterwards.
                GdprConfig.notifyIconUrl = GdprConfig.buildImageUrl(GdprConfig.serverDomain,
                        GdprConfig.notifyIconUrl);
                ImgLoader.getInstance().cacheImg(GdprConfig.notifyIconUrl);
            }

            // 判断是否有pubid
            String pubid = json.optString("pubid");
            // Unlike loadLocalData, a missing pubid here clears pubId.
            if (!TextUtils.isEmpty(pubid)) {
                GdprConfig.pubId = pubid;
            } else {
                GdprConfig.pubId = "";
            }
            // 获取服务器参数 appid
            String pid = json.optString("appid");
            // The appid is also kept under _pid; a missing appid clears GdprConfig.appId but
            // leaves the cached _pid.
            if (!TextUtils.isEmpty(pid)) {
                GdprConfig.appId = pid;
                if (AppInitializer.cache != null) {
                    AppInitializer.cache.put("_pid", pid);
                }
            } else {
                GdprConfig.appId = "";
            }
            
            // 阿里云日志服务配置
            JSONObject aliyunLogJson = json.optJSONObject("aliyun_log_service");
            // The settings object is created once and then updated in place. Each missing key
            // becomes "", and a config without the block keeps the previous settings.
            if (aliyunLogJson != null) {
                if (GdprConfig.aliyunLogConfig == null) {
                    GdprConfig.aliyunLogConfig = new AliyunLogConfig();
                }
                GdprConfig.aliyunLogConfig.accessKeyId = aliyunLogJson.optString("access_key_id");
                GdprConfig.aliyunLogConfig.accessKeySecret = aliyunLogJson.optString("access_key_secret");
                GdprConfig.aliyunLogConfig.endpoint = aliyunLogJson.optString("endpoint");
                GdprConfig.aliyunLogConfig.logTopic = aliyunLogJson.optString("log_topic");
                GdprConfig.aliyunLogConfig.logSource = aliyunLogJson.optString("log_source");
                GdprConfig.aliyunLogConfig.projectName = aliyunLogJson.optString("project_name");
            }
            
            // 获取各项更新间隔
            JSONObject intervals = json.optJSONObject("update");
            if (intervals != null) {
                int push = intervals.optInt("push");
                // Only positive values replace an interval, so 0 or a missing key keeps the
                // previous one. updateDataInterval also feeds the back-dated update_data_time.
                if (push > 0) {
                    GdprConfig.pushInterval = push;
                }
                int start = intervals.optInt("start");
                if (start > 0) {
                    GdprConfig.updateDataIntervalOnLaunch = start;
                }
                int geo = intervals.optInt("geo");
                if (geo > 0) {
                    GdprConfig.geoInterval = geo;
                }
                int onresume = intervals.optInt("onresume");
                if (onresume > 0) {
                    GdprConfig.updateDataInterval = onresume;
                }
            }

            // 获取应用配置
            JSONObject appJson = json.optJSONObject("app");
            if (appJson != null) {
                parseAdjustChannels(appJson);
            }

            // 广告类型控制配置
            JSONObject adTypeJson = json.optJSONObject("adtype_ctrl");
            // Without an adtype_ctrl block, the first-start time, both tokens and sysLogEnabled
            // keep their previous values.
            if (adTypeJson != null) {
                //读取最初启动时间
                GdprConfig.firstStartTime = AppInitializer.cache.getLong("app_first_start_time");
                // A stored value of 0 or less counts as never set, so the current time in
                // milliseconds is saved once.
                if (GdprConfig.firstStartTime <= 0) {
                    GdprConfig.firstStartTime = System.currentTimeMillis();
                    AppInitializer.cache.putLong("app_first_start_time", GdprConfig.firstStartTime);
                }

                // 读取 adjust上报 用的token
                GdprConfig.adjustPurchaseToken = adTypeJson.optString("adjust_purchase_token");
                GdprConfig.adjustSkuToken = adTypeJson.optString("adjust_sku_token");

                // 系统日志控制
                if (adTypeJson.has("sys_log_ctrl")) {
                    String sysLogCtrl = adTypeJson.optString("sys_log_ctrl");
                    if (TextUtils.isEmpty(sysLogCtrl)) {
                        GdprConfig.sysLogEnabled = 0;
                    } else {
                        // The rule is checked with three empty arguments and the result stored as
                        // 1 or 0; an absent or empty sys_log_ctrl gives 0.
                        GdprConfig.sysLogEnabled = SysLogChecker.checkCondition(sysLogCtrl, "", "", "") ? 1 : 0;
                    }
                } else {
                    GdprConfig.sysLogEnabled = 0;
                }
            }

            // 应用信息
            GdprConfig.appInfos = parseAppInfo(json.optJSONArray("appinfo"));

            // 从网络加载时标记配置已加载
            if (fromNetwork) {
                // fromNetwork is true only for network loads, so the cache-only load at startup never sets
                // this.
                GdprConfig.configLoaded = true;
                // 通知可以使用云端数据
                if (PluginCore.initCallback != null) {
                    PluginCore.initCallback.onCall();
                }
            }
        } catch (Exception e) {
            DLog.e("loadAppInfo error", e);
        }
    }

    /**
     * 解析 adjust 渠道上报映射，格式为 “渠道名:上报名”，以分号分隔，统一转为小写。
     */
    private void parseAdjustChannels(JSONObject appJson) {
        // 读取 adjust 渠道上报映射
        String channelJson = appJson.optString("channel_adnet");

        // 解析渠道回传配置 channel_adnet: 渠道名:上报名;渠道名:上报名;
        if (!TextUtils.isEmpty(channelJson)) {
            // The mapping is created once and cleared only when channel_adnet is non-empty, so a
            // config without it keeps the old mapping.
            if (GdprConfig.channelAdnet == null) {
                GdprConfig.channelAdnet = new HashMap<String, String>();
            }
            GdprConfig.channelAdnet.clear();
            try {
                String[] channelTokens = channelJson.split(";");
                for (String channelStr : channelTokens) {
                    String[] channelPair = channelStr.split(":");
                    // Only tokens with exactly one colon are kept: "Src:Net;bad;a:b:c" gives
                    // {src=net}.
                    if (channelPair.length == 2) {
                        GdprConfig.channelAdnet.put(channelPair[0].toLowerCase(), channelPair[1].toLowerCase());
                        if (DLog.isDebug()) {
                            DLog.d("[Adjust channel] channelJson: " + channelPair[0] + " - " + channelPair[1]);
                        }
                    }
                }
            } catch (Exception e) {
                DLog.e(e);
            }
        }
    }

    /**
     * Downloads the app-category list and decodes it with a fixed key rather than appKey. It
     * applies the list through parseInstalledInfos and caches the decoded text as last_app_info,
     * which loadLocalData reads on the next start.
     */
    private void fetchAppInfo() {
        HttpUtils.get(GdprConfig.buildAppInfoUrl(GdprConfig.serverDomain, GdprConfig.appKey, GdprConfig.deviceId, GdprConfig.language), new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                DLog.e(e);
            }
        
            @Override
            public void onResponse(Response response) {
                try {
                    String strRes = new String(response.responseContent, "utf-8");
                    strRes = LocalUtils.decode(strRes, "synseed");
                    parseInstalledInfos(strRes);
                    // The text is cached even when its JSON is malformed, since
                    // parseInstalledInfos handles its own errors; only an exception from the
                    // conversion or decoding skips the put.
                    AppInitializer.cache.put("last_app_info", strRes);
                } catch (Exception e) {
                    DLog.e(e);
                }
            }
        });
    }
    
    /**
     * This builds category, tag and age strings from the apps in infos that are also in
     * GdprConfig.installedPackages. That set is filled on a background thread in
     * AppInitializer.init, so the result depends on whether that thread has finished.
     */
    private void parseInstalledInfos(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(jsonStr);
            JSONArray jArray = json.optJSONArray("infos");
            // Returning here, before clearCategoryData, keeps the previous category fields.
            if (jArray == null) {
                return;
            }
            List<InstalledApp> list = new ArrayList<InstalledApp>();
            for (int i = 0; i < jArray.length(); i++) {
                InstalledApp app = new InstalledApp();
                JSONObject obj = (JSONObject) jArray.get(i);
                app.pkgName = obj.optString("pkgname");
                app.category = obj.optString("category");
                app.tags = obj.optString("tags");
                app.ages = obj.optString("ages");
                app.sex = obj.optString("sex");
                list.add(app);
            }
            
            List<InstalledApp> installedApps = new ArrayList<InstalledApp>();
            for (InstalledApp app : list) {
                // If installedPackages is still null, the NullPointerException is caught below
                // before any field is cleared.
                if (GdprConfig.installedPackages.contains(app.pkgName)) {
                    installedApps.add(app);
                }
            }

            Map<String, Integer> sexCounts = new HashMap<String, Integer>();
            clearCategoryData();
            StringBuilder categoryAndTags = new StringBuilder();
            StringBuilder ages = new StringBuilder();
            StringBuilder tagText = new StringBuilder();
            StringBuilder categoryText = new StringBuilder();
            // Each field gets a leading comma per matched app. Apps (game, "puzzle") and (tool,
            // "") give categoryAndTags ",game,puzzle,tool,", tagText ",puzzle," and categoryText
            // ",game,tool". With no match every field becomes "".
            for (InstalledApp app : installedApps) {
                categoryAndTags.append(",").append(app.category).append(",").append(app.tags);
                ages.append(",").append(app.ages);
                tagText.append(",").append(app.tags);
                categoryText.append(",").append(app.category);
                
                // Apps without a sex value are counted under the key "".
                Integer count = sexCounts.get(app.sex);
                sexCounts.put(app.sex, count == null ? 1 : (count + 1));
            }
            
            GdprConfig.categoryAndTags = categoryAndTags.toString();
            GdprConfig.tagText = tagText.toString();
            GdprConfig.categoryText = categoryText.toString();
            GdprConfig.ageText = ages.toString();
            
            int max = 0;
            if (sexCounts.size() > 0) {
                Object[] array = sexCounts.values().toArray();
                Arrays.sort(array);
                // Sorting the counts ascending puts the largest last; with no matched apps max
                // stays 0.
                max = (Integer) array[array.length - 1];
            }
            
            List<String> sexList = new ArrayList<String>();
            for (String sex : sexCounts.keySet()) {
                if (max == sexCounts.get(sex)) {
                    sexList.add(sex);
                }
            }
            
            // dominantSex is set only for a unique maximum: counts {m=3, f=1} give "m", while
            // {m=2, f=2} or no apps leave it null from clearCategoryData.
            if (sexList.size() == 1) {
                GdprConfig.dominantSex = sexList.get(0);
            }
        } catch (Exception e) {
            DLog.e(e);
        }
    }
    
    private void clearCategoryData() {
        GdprConfig.categoryAndTags = null;
        GdprConfig.ageText = null;
        GdprConfig.dominantSex = null;
        GdprConfig.tagText = null;
        GdprConfig.categoryText = null;
    }
}
