/*
 * Process-wide static settings shared by the SDK. Identifiers, Geo results, consent flags,
 * cloud-config values and refresh intervals are plain public fields that other classes read and
 * write directly, without locking. The only guarded state is the Geo server list: setDomains fills
 * two parallel lists of hosts and weights, and buildGeoUrl draws one host by weight. Both methods
 * are synchronized on the class, so a draw never sees a half-rebuilt list. The remaining methods
 * only build config, app-info and image addresses as strings.
 */
package com.zenratra.core.plugin;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * SDK 全局配置：本地缓存、Geo 结果和云端配置读出的值，以及服务器地址的拼接。
 */
public final class GdprConfig {

    // 应用与设备
    public static String appKey;
    public static String serverDomain;
    public static String cacheDir;
    public static String deviceId;
    public static String language;
    public static long totalMemory;
    public static long appStartTime;
    public static long firstStartTime;
    public static String appVersion;
    public static String accountToken;
    public static String zenratraId;
    /**
     * Starts as an empty mutable list rather than null, so readers can iterate it before anything
     * is filled in.
     */
    public static List<String> installedPackages = new ArrayList<String>();

    // Geo
    public static String ipAddress;
    public static String ipFeature;
    public static String country;
    public static String geoCode;
    /** 1 欧盟，0 非欧盟，-1 未知 */
    public static int isEu = -1;

    // GDPR
    public static boolean gdprRequired = true;
    public static boolean agreePolicy;
    public static boolean confirmedGdpr;
    /** -1 时 ConsentPolicy 读取缓存的 agree_policy */
    public static int consentStatus = -1;
    public static int childrenStatus = 20;
    public static boolean notifyOnConsent;
    public static String gdprPage = "privacy";

    // 云端配置
    public static boolean configLoaded;
    public static String category;
    public static String serversUrl;
    public static String pubAccount;
    public static String appFeature;
    public static String notifyIconUrl;
    public static String imgBaseUrl;
    public static String pubId;
    public static String appId;
    public static AliyunLogConfig aliyunLogConfig;
    /**
     * Also starts empty rather than null, unlike appInfos and channelAdnet below, which stay null
     * until set and must be checked before use.
     */
    public static List<AdCondition> ctrlRules = new ArrayList<AdCondition>();
    public static Map<String, AppInfo> appInfos;
    public static Map<String, String> channelAdnet;
    public static String adjustPurchaseToken;
    public static String adjustSkuToken;
    public static int sysLogEnabled;

    // 更新间隔（秒）
    public static int pushInterval;
    /**
     * Only these two intervals have non-zero defaults; pushInterval and geoInterval stay 0 until
     * set.
     */
    public static int updateDataIntervalOnLaunch = 3600;
    public static int geoInterval;
    public static int updateDataInterval = 7200;

    // 已安装应用的类别、标签、年龄段和性别
    public static String categoryAndTags;
    public static String ageText;
    public static String dominantSex;
    public static String tagText;
    public static String categoryText;

    /**
     * domains and weights are parallel: entry i of one belongs to entry i of the other, which
     * setDomains keeps true by adding to both lists or to neither.
     */
    private static final List<String> domains = new ArrayList<String>();
    private static final List<Integer> weights = new ArrayList<Integer>();
    private static final Random random = new Random();

    private GdprConfig() {
    }

    /**
     * Geo 域名列表，格式 “host/path:weight,host/path:weight”，$DM$ 代表 serverDomain。
     */
    public static synchronized void setDomains(String list) {
        // Clearing first makes each call a full replacement rather than an append.
        domains.clear();
        weights.clear();
        for (String entry : list.split(",")) {
            // lastIndexOf takes the final colon, so only the text after it is read as the weight:
            // "geo.$DM$/ip:3" gives weight 3 and host "geo.$DM$/ip". An entry with no colon gets
            // weight 1.
            int i = entry.lastIndexOf(':');
            try {
                // parseInt runs before either add, so a bad number throws before anything is
                // stored, and the entry is left out of both lists.
                weights.add(i < 0 ? 1 : Integer.parseInt(entry.substring(i + 1).trim()));
                domains.add((i < 0 ? entry : entry.substring(0, i)).trim());
            } catch (NumberFormatException e) {
                // 权重错误的项跳过
            }
        }
    }

    /**
     * 按权重随机选取一个 Geo 地址。
     */
    public static synchronized String buildGeoUrl() {
        // Example: weights [3,1] sum to 4. A draw r of 0 to 2 stays at index 0, which has 3
        // chances in 4. A draw of 3 subtracts 3 and moves to index 1, where 0 is below 1 and the
        // loop stops.
        int total = 0;
        for (int w : weights) {
            total += w;
        }
        int index = 0;
        // With a total of 0, no draw is made and the first domain is used.
        if (total > 0) {
            int r = random.nextInt(total);
            while (r >= weights.get(index)) {
                r -= weights.get(index++);
            }
        }
        // $DM$ is replaced at draw time, so a later change to serverDomain also applies to the
        // stored list.
        return "https://" + domains.get(index).replace("$DM$", serverDomain);
    }

    public static String buildConfigUrl(String domain, String appKey, String deviceId, String language) {
        return "https://cfg." + domain + "/cfg" + query(appKey, deviceId, language);
    }

    public static String buildAppInfoUrl(String domain, String appKey, String deviceId, String language) {
        return "https://cfg." + domain + "/appinfo" + query(appKey, deviceId, language);
    }

    public static String buildImageUrl(String domain, String path) {
        return buildUrl("https://img." + domain, path);
    }

    public static String buildUrl(String base, String path) {
        return base + (path.startsWith("/") ? "" : "/") + path;
    }

    private static String query(String appKey, String deviceId, String language) {
        return "?appkey=" + encode(appKey) + "&did=" + encode(deviceId) + "&lang=" + encode(language);
    }

    /**
     * URLEncoder turns spaces into + and non-ASCII text into UTF-8 percent escapes; null becomes
     * an empty value, so the parameter is still present.
     */
    private static String encode(String s) {
        try {
            return s == null ? "" : URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
