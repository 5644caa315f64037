package com.zenratra.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

public class SystemUtils {

    /**
     * Package names of the installed apps; empty when the list cannot be read.
     */
    public static List<String> getInstalledPackages(Context context) {
        List<String> names = new ArrayList<String>();
        try {
            for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
                names.add(info.packageName);
            }
        } catch (Exception e) {
            DLog.e(e);
        }
        return names;
    }
}
