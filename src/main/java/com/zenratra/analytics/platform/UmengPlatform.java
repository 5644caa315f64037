/*
 * Configures the Umeng common SDK and forwards resume, pause and exit to MobclickAgent.
 * AnalyticsManager.initialize calls initialize when MobclickAgent is present and UMENG_SWITCH is
 * on. The lifecycle methods are reached only when UMGameAgent is absent.
 */
package com.zenratra.analytics.platform;

import android.content.Context;

import com.zenratra.core.plugin.AppInitializer;
import com.zenratra.utils.DLog;
import com.zenratra.utils.DeviceUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

public class UmengPlatform {
    /**
     * This is private and never reassigned here, so every guard passes.
     */
    private static boolean enabled = true;

    public static void initialize() {
        if (!enabled) {
            return;
        }
        // SDK logging follows the DLog debug state.
        UMConfigure.setLogEnabled(DLog.isDebug());
        boolean isPad=DeviceUtils.isPad(AppInitializer.application);
        if(DLog.isDebug()){
            DLog.d("UmengPla isPad ==>"+isPad);
        }
        // A device that DeviceUtils reports as a pad is registered as DEVICE_TYPE_BOX, and
        // anything else as DEVICE_TYPE_PHONE. This method has no catch, so an exception here
        // leaves AnalyticsManager.initialize before Facebook, Adjust and AppsFlyer are started.
        if(isPad) {
            UMConfigure.init(AppInitializer.application, UMConfigure.DEVICE_TYPE_BOX, null);
        }else{
            UMConfigure.init(AppInitializer.application, UMConfigure.DEVICE_TYPE_PHONE, null);
        }
    }

    public static void onResume(Context context) {
        if (!enabled) {
            return;
        }
        if (DLog.isDebug()) {
            DLog.d("UmengPla onResume");
        }

        try {
            MobclickAgent.onResume(context);
        } catch (Exception ex) {
            DLog.e(ex);
        }
    }

    public static void onPause(Context context) {
        if (!enabled) {
            return;
        }
        if (DLog.isDebug()) {
            DLog.d("UmengPla onPause");
        }

        try {
            MobclickAgent.onPause(context);
        } catch (Exception ex) {
            DLog.e(ex);
        }
    }

    public static  void onExit(Context context){
        if (!enabled) {
            return;
        }
        if (DLog.isDebug()) {
            DLog.d("UmengPla onExit");
        }

        try {
            // Exit is reported through onKillProcess, and any exception is logged.
            MobclickAgent.onKillProcess(context);
        } catch (Exception ex) {
            DLog.e(ex);
        }
    }
}
