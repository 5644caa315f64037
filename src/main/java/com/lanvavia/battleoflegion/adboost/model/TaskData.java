/*
 * Extends an ad entry with per-task progress: whether its reward has been earned and whether the
 * install event has been sent. Times are in seconds and are compared with the inherited
 * taskStartTime. A "follow" task completes after duration seconds, and an "install" task completes
 * when its package is found installed within 30 days of the start.
 */
package com.lanvavia.battleoflegion.adboost.model;

import com.lanvavia.battleoflegion.adboost.utils.EventUtils;
import com.zenratra.core.plugin.AppInitializer;
import com.zenratra.core.plugin.GdprConfig;
import com.zenratra.utils.AppUtils;
import com.zenratra.utils.DLog;

import java.io.Serializable;

public class TaskData extends SelfAdData implements Serializable {

    /**
     * Hides the inherited adtype field; code in this class reads this copy, not the one in
     * SelfAdData.
     */
    public String adtype;
    public boolean result;

    /**
     * Makes sure the install event is sent at most once for this object, whichever of the two
     * methods sees the install first.
     */
    public boolean event = false;

    public void checkEvent() {

        long currentTime = System.currentTimeMillis() / 1000;

        if("install".equals(tasktype)) {
            // 60*60*24*30 is 2,592,000 seconds, which is 30 days after taskStartTime.
            if(currentTime - taskStartTime <= 60*60*24*30) { //安装激励, 一个自然月;
                if(AppUtils.isInstallPackage(AppInitializer.application, pkgname)
                        || GdprConfig.installedPackages.contains(pkgname)) {
                    try {
                        DLog.d("adboost", adtype, page, "install==>"+pkgname);
                        if(!event) {
                            EventUtils.event(adtype, page, "install", this);
                            event = true;
                        }
                    } catch (Exception e) {
                        DLog.e(e);
                    }
                }
            }
        }
    }

    /**
     * Returns true only on the call that completes the task; because result is then set, every
     * later call returns false.
     */
    public boolean hasTaskResult() {

        if(result) {
            return false;
        }

        long currentTime = System.currentTimeMillis() / 1000;

        if("follow".equals(tasktype)) {
            // Example: with duration 30 and a start 31 seconds ago, 31 >= 30, so the follow task
            // completes.
            if(currentTime - taskStartTime >= duration) {
                result = true;
                return true;
            }
        } else if("install".equals(tasktype)) {
            if(currentTime - taskStartTime <= 60*60*24*30) { //安装激励, 一个自然月;
                if(AppUtils.isInstallPackage(AppInitializer.application, pkgname)
                        || GdprConfig.installedPackages.contains(pkgname)) {
                    try {
                        DLog.d("adboost", adtype, page, "install==>"+pkgname);
                        if(!event) {
                            EventUtils.event(adtype, page, "install", this);
                            event = true;
                        }
                        result = true;
                        return true;
                    } catch (Exception e) {
                        DLog.e(e);
                    }
                }
            }
        }

        return result;
    }
}
