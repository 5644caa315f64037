/*
 * Drives a consent flow for the host app through static state. init runs initSdk once, which loads
 * config, replays a stored consent choice to registered callbacks or schedules a fallback, then
 * starts a geo refresh. When GeoUpdater calls back, the consent dialog may be posted to the main
 * thread, the EU status is reported, and ad configs are fetched if stale. Choices from setConsent
 * or ProtocolDialog are saved to the cache and fanned out to every ConsentAgreement in
 * consentCallbacks, so callbacks must be added before a choice is announced to receive it.
 */
package com.zenratra.core.plugin;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.zenratra.core.device.DeviceIdProvider;
import com.zenratra.core.device.GeoUpdater;
import com.zenratra.utils.DLog;

import java.util.ArrayList;
import java.util.List;

public class PluginCore {
    
    /**
     * Shared with ProtocolDialog, which reads its requested orientation; init and
     * updateDataIfExpired overwrite it with the activity passed in.
     */
    public static Activity currentActivity;
    /**
     * Guards init so startTime and initSdk run only on the first call; later init calls just
     * replace currentActivity.
     */
    private static boolean initialized = false;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static List<ConsentAgreement> consentCallbacks = new ArrayList<ConsentAgreement>();
    /**
     * Set true in ProtocolDialog.onCreate and false once a choice is handled; the delayed fallback
     * in initSdk sends nothing while it is true.
     */
    public static boolean dialogShowing = false;
    public static boolean pendingInit = false;
    /**
     * Time of the first init; showGdprDialogIfNeeded measures its two-second window from here.
     */
    private static long startTime;
    public static CallbackListener initCallback;
    public static ConsentStatusListener consentListener;

    static void onConsentCheck() {
        showGdprDialogIfNeeded();
    }

    public static void init(Activity activity, CallbackListener callbackListener) {
        currentActivity = activity;
        try {
            if(!initialized) {
                startTime = System.currentTimeMillis();
                initSdk(callbackListener);
                initialized = true;
            }
        } catch (Exception e) {
            DLog.e("onCreate error!", e);
        }
    }
    
    private static void showGdprDialogIfNeeded() {
        if (DLog.isDebug()) {
            DLog.d("gdpr init confirm_gdpr=" + GdprConfig.confirmedGdpr + ",iseu=" + GdprConfig.isEu + ",agree=" + GdprConfig.agreePolicy);
        }
        //用户没有确认过隐私
        if (GdprConfig.isEu == 1 && !GdprConfig.confirmedGdpr) {
            // 2秒超时
            long elapsed = System.currentTimeMillis() - startTime;
            if (DLog.isDebug()) {
                DLog.d("gdpr timeout time=" + elapsed);
            }
            // Example: if the geo callback arrives 1500 ms after init the dialog is posted; at
            // 2500 ms this returns and no dialog is shown.
            if (elapsed > 2000L) {
                return;
            }
            if (DLog.isDebug()) {
                DLog.d("gdpr show confirm_gdpr=" + GdprConfig.confirmedGdpr + ",iseu=" + GdprConfig.isEu + ",agree=" + GdprConfig.agreePolicy);
            }
            // Posting to the main looper lets this run from any thread, since a Dialog must be
            // shown on the UI thread.
            mainHandler.post(new Runnable() {
                public void run() {
                    new ProtocolDialog(currentActivity).show();
                }
            });
        }
    }

    /**
     * Replays a stored choice at once; with none stored and consent required, waits 2500 ms and
     * then, unless the dialog is up, reports the stored choice or disagree. refresh runs whenever
     * nothing above throws.
     */
    public static void initSdk(CallbackListener callbackListener) {
        try {
            initCallback = callbackListener;
            //加载本地数据
            AppConfigManager.getInstance().loadLocalData();
            // Runs after loadLocalData, so these flags reflect whatever that load put into
            // GdprConfig.
            if(GdprConfig.confirmedGdpr){
                if (GdprConfig.agreePolicy) {
                    notifyAgree();
                } else {
                    notifyDisagree();
                }
            }else if(GdprConfig.gdprRequired){
                // With a 2500 ms delay against the 2000 ms cutoff for posting the dialog, a dialog
                // posted in time is normally already showing when this runs, and the user's choice
                // then does the notifying.
                mainHandler.postDelayed(new Runnable() {
                    public void run() {
                        if(!dialogShowing){
                            if(GdprConfig.confirmedGdpr) {
                                if (GdprConfig.agreePolicy) {
                                    notifyAgree();
                                } else {
                                    notifyDisagree();
                                }
                            }else{
                                // No confirmed choice after the wait is treated as disagree.
                                notifyDisagree();
                            }
                        }
                    }
                },2500L);
            }
            refresh();
        } catch (Exception e) {
            DLog.e("init error!", e);
        }
    }

    public static void refresh() {
        refreshWithCallback(null);
    }

    /**
     * Replaces initCallback only for a non-null listener, so refresh keeps the existing one.
     */
    public static void refreshWithCallback(CallbackListener callbackListener) {
        // 初始化回调
        if (null != callbackListener) {
            initCallback = callbackListener;
        }
        // The consent check, EU status report and config fetch all run only once GeoUpdater
        // invokes this callback.
        GeoUpdater.refreshGeo(new CallbackListener() {
            public void onCall() {
                if(GdprConfig.gdprRequired){
                    onConsentCheck();
                }
                if(consentListener!=null){
                    consentListener.onEuStatus(GdprConfig.isEu);
                }
                // Seconds since the cached update time; e.g. stored 1000 and now 1600 gives 600,
                // which triggers a fetch when updateDataIntervalOnLaunch is 600 or less.
                long time = System.currentTimeMillis()/1000 - AppInitializer.cache.getLong("update_data_time");
                if(time >= GdprConfig.updateDataIntervalOnLaunch) {
                    AppConfigManager.getInstance().fetchAdConfigs();
                }
            }
        });
    }

    /**
     * Same staleness test as the launch path, in seconds, but against updateDataInterval; any
     * exception is logged and swallowed.
     */
    public static void updateDataIfExpired(Activity activity) {
        currentActivity = activity;
        long time = System.currentTimeMillis() / 1000;
        try {
            long updateDataTime = AppInitializer.cache.getLong("update_data_time");
            long diffTime = time - updateDataTime;
            if(DLog.isDebug()) DLog.d("update data time==>" + GdprConfig.updateDataInterval + ",diff==>" + diffTime);
            if (diffTime >= GdprConfig.updateDataInterval) {
                AppConfigManager.getInstance().fetchAdConfigs();
            }
        } catch (Exception e) {
            DLog.e(e);
        }
    }

    public static void clearConsentCallbacks(Activity activity) {
        if(consentCallbacks.size() > 0){
            consentCallbacks.clear();
        }
    }

    public static void updateGeo() {
        try{
            GeoUpdater.refreshGeo(null);
        }catch(Exception e){
            DLog.e("updateGeo error", e);
        }
    }

    public static void onActivityStopped(Activity activity) {}

    public static String getGeoCode(){
        return GdprConfig.geoCode;
    }

    public static String getDeviceId() {
        return DeviceIdProvider.getDeviceId();
    }

    public static void setDebugMode(boolean debug) {
        DLog.setDebug(debug);
    }
    
    public static void showGdprDialog() {
        new ProtocolDialog(currentActivity).show();
    }

    /**
     * Null callbacks are dropped; duplicates are kept and notified once per registration, and a
     * callback added after a notification gets no replay.
     */
    public static void addConsentCallback(ConsentAgreement consentAgreement) {
        if (null != consentAgreement) {
            consentCallbacks.add(consentAgreement);
        }
    }

    /**
     * Calls agree on each registered callback in list order; an exception from one stops the rest
     * and propagates to the caller.
     */
    public static void notifyAgree() {
        for (ConsentAgreement consentAgreement : consentCallbacks) {
            consentAgreement.agree();
        }
    }

    public static void notifyDisagree() {
        for (ConsentAgreement consentAgreement : consentCallbacks) {
            consentAgreement.disagree();
        }
    }

    /**
     * Reads the cached value directly, not GdprConfig.isEu.
     */
    public static int getIsEu() {
        return AppInitializer.cache.getInt("is_eu");
    }

    public static void setGdprRequired(boolean required){
        GdprConfig.gdprRequired = required;
    }

    /**
     * Same persistence and notification as ProtocolDialog.handleChoice, without its non-EU
     * shortcut or dismissal; the choice is saved before callbacks run.
     */
    public static void setConsent(boolean agree){
        GdprConfig.agreePolicy = agree;
        AppInitializer.cache.putBoolean("agree_policy", GdprConfig.agreePolicy);
        GdprConfig.confirmedGdpr = true;
        AppInitializer.cache.putBoolean("confirm_gdpr", GdprConfig.confirmedGdpr);
        if(GdprConfig.agreePolicy){
            notifyAgree();
        }else{
            notifyDisagree();
        }
        // 确认后回调
        if(GdprConfig.notifyOnConsent && null != initCallback){
            initCallback.onCall();
        }
    }

    /**
     * Only stores the value; no callbacks are notified.
     */
    public static void setChildrenStatus(int status){
        GdprConfig.childrenStatus = status;
        AppInitializer.cache.putInt("agree_children", GdprConfig.childrenStatus);
    }

}
