/*
 * Process-wide static billing settings that BillingManager reads: the SKU type strings, a
 * connection timeout in milliseconds, the auto-consume switch, and log printing, which is passed
 * on to Logger.
 */
package com.sdk.google.billing;

import com.android.billingclient.api.BillingClient;
import com.sdk.google.billing.util.Logger;

public class BillingConfig {

    public static String inAppType = BillingClient.SkuType.INAPP;
    public static String subsType = BillingClient.SkuType.SUBS;

    public static String getVersion() {
        return "3.1.1";
    }

    private static int timeoutMillis = 10000;

    private static boolean autoConsume = false;

    /**
     * 设置连接超时时间
     *
     * @param second 秒
     */
    public static void setTimeout(int second) {
        // Negative values are ignored and keep the previous value, which starts at 10000 ms; for
        // example, 5 becomes 5000.
        if (second >= 0) {
            timeoutMillis = second * 1000;
        }
    }

    public static int getTimeout() {
        return timeoutMillis;
    }

    /**
     * 设置是否打印日志
     *
     * @param enabled 是否打印
     */
    public static void setLogEnabled(boolean enabled) {
        Logger.setEnabled(enabled);
    }

    /**
     * 是否自动进行消耗性商品消耗
     *
     * @param auto 是否自动进行消耗 true：是,false:否
     */
    public static void setAutoConsume(boolean auto) {
        // Defaults to false, so consumables stay unconsumed unless consume is called.
        autoConsume = auto;
    }

    public static boolean isAutoConsume() {
        return autoConsume;
    }

}
