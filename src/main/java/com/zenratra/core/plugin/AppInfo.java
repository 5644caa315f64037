/*
 * Plain record of an app's name, package, URI and web URL.
 */
package com.zenratra.core.plugin;

/**
 * 云端配置 appinfo 中的一项应用信息。
 */
public class AppInfo {
    public String name;
    public String pkgName;
    public String uri;
    public String webUrl;
}
