/*
 * Evaluates a small condition language against country, language and app version. Every
 * &-separated condition must hold, and the first one that fails, is malformed or names an unknown
 * key returns false at once. Each value is taken from the arguments first, then from global config
 * or the device.
 */
package com.zenratra.core.device;

import android.text.TextUtils;

import com.zenratra.core.plugin.AppInitializer;
import com.zenratra.core.plugin.GdprConfig;
import com.zenratra.utils.AppUtils;
import com.zenratra.utils.DeviceUtils;
import com.zenratra.utils.LocalUtils;

/**
 * 条件表达式判断（系统日志开关、自有广告视频条件）。
 * 空表达式或 "1" 为真，"0" 为假；否则是以 & 连接的条件，每个条件为 "key=v1|v2" 或 "key!=v1|v2"，
 * key 为 cty（国家）、lang（语言）或 ver（应用版本），不区分大小写，未知的 key 为假。
 * 后三个参数非空时代替设备自身的国家、语言和应用版本。
 */
public final class SysLogChecker {

    private SysLogChecker() {
    }

    public static boolean checkCondition(String expression, String country, String language, String version) {
        if (TextUtils.isEmpty(expression) || "1".equals(expression.trim())) {
            return true;
        }
        // String.split drops trailing empty pieces, so a final & is ignored, but an empty piece in
        // the middle has no = and fails.
        for (String cond : expression.split("&")) {
            boolean not = cond.contains("!=");
            // The regex splits at the first = or != with limit 2; "0" has no = at all, so it
            // yields one piece and gives false.
            String[] kv = cond.split("!?=", 2);
            if (kv.length != 2) {
                return false;
            }
            String key = kv[0].trim();
            String value;
            if ("cty".equals(key)) {
                value = !TextUtils.isEmpty(country) ? country
                        : !TextUtils.isEmpty(GdprConfig.country) ? GdprConfig.country : DeviceUtils.getCountry();
            } else if ("lang".equals(key)) {
                value = !TextUtils.isEmpty(language) ? language : LocalUtils.getLanguage();
            } else if ("ver".equals(key)) {
                value = !TextUtils.isEmpty(version) ? version : AppUtils.getVersionName(AppInitializer.application);
            } else {
                return false;
            }
            boolean match = false;
            // Values are compared ignoring case, while keys must match exactly after trimming.
            for (String v : kv[1].split("\\|")) {
                match |= v.trim().equalsIgnoreCase(value);
            }
            // Example: "cty=US|CA&lang!=zh" with country "ca". cty matches CA ignoring case and is
            // not negated, so it passes. lang has no match for device language en and is negated,
            // so it passes too, and the result is true.
            if (match == not) {
                return false;
            }
        }
        return true;
    }
}
