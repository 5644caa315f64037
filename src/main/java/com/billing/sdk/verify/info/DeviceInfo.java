/*
 * Process-wide static fields holding the device and app details of a verify request and the two
 * endpoint URLs. Every field is public and non-final, so the URLs can be reassigned before a
 * request reads them.
 */
package com.billing.sdk.verify.info;

/**
 * What an order verify request says about the device and app (filled by OrderVerifier.init), and
 * the verify server's URLs for in-app and subscription orders.
 */
public class DeviceInfo {
    public static String inAppUrl = "https://order.verify.example/v1/inapp";
    public static String subsUrl = "https://order.verify.example/v1/subs";

    public static String platform;
    public static String language;
    public static String country;
    public static String osVersion;
    public static String model;
    public static String packageName;
    public static String appVersion;
    public static String gaid;
}
