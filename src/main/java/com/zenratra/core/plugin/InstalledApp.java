/*
 * Plain record of one package with its category, tags, ages and sex strings.
 */
package com.zenratra.core.plugin;

/**
 * 应用信息 infos 中的一项：包名及其类别、标签、年龄段和性别。
 */
public class InstalledApp {
    public String pkgName;
    public String category;
    public String tags;
    public String ages;
    public String sex;
}
