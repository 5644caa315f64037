/*
 * Static entry points that forward each ad request to the shared AdSdkManager, which holds all the
 * state. The string callbacks are script function names that the manager later passes to
 * AppActivity.callJS.
 */
package com.sollatro.app.ad;

import com.sollatro.app.AppActivity;
import com.sollatro.app.AppLogger;

public class AdApi {
    private static final String TAG = "AdApi";

    public static void initGlobalAdMgr()
    {
        // Calls after the first only replace the manager's stored activity.
        AdSdkManager.getInstance().init(AppActivity.getContext());
    }

    public static void showGlobalInterAd(String page, int interType)
    {
        AdSdkManager.getInstance().showInterstitial(page, interType);
    }

    public static void hideGlobalInterAd(){
        AdSdkManager.getInstance().hideInterstitial();
    }

    /**
     * adShowToken comes back as the token in later events, and onRewardCallback receives the
     * reward event. userId, rewardName and rewardCount are logged here, but the manager puts none
     * of them into any event.
     */
    public static void showGlobalVideoAd(String page, String userId, String rewardName, int rewardCount, String adShowToken, String onRewardCallback){
        AppLogger.info(TAG, "showGlobalVideoAd " + " page:" + page + " userId:" + userId + " rewardName:" + rewardName + " rewardCount:" + rewardCount
                         + " adShowToken:" + adShowToken + " onCompleteCallback:" + onRewardCallback
        );
        AdSdkManager.getInstance().showVideo(page, userId, rewardName, rewardCount, adShowToken, onRewardCallback);
    }

    public static boolean checkGlobalVideoAd(String page){
        return AdSdkManager.getInstance().hasVideo(page);
    }

    public static boolean checkGlobalInterAd(String page){
        return AdSdkManager.getInstance().hasInterstitial(page);
    }

    public static void registerGlobalOnShowCallback(String callback){
        AppLogger.info(TAG, "register global onshow Callback: " + callback);
        AdSdkManager.getInstance().setOnShowCallback(callback);
    }

    public static void startShowTTAd(String page, String s, int i, String s1, String s2){
    }
}
