/*
 * Wraps the SDKAgent ad SDK behind one shared instance and reports ad events back to the game's
 * script layer. init stores the activity and, on its first call, registers the listeners and
 * starts the SDK. The SDK's end-of-init callback triggers the first ad load; after that, an
 * availability check that finds nothing can start another load, at most once per 30 seconds.
 * Lifecycle calls are forwarded only after init. Listener events and a failed video request are
 * packed into JSON and sent through sendCallback to the script function names stored by
 * setOnShowCallback and showVideo, with the token from the latest showVideo.
 */
package com.sollatro.app.ad;

import android.app.Activity;
import android.content.Context;

import com.lanvavia.battleoflegion.AdListener;
import com.lanvavia.battleoflegion.GDPRListener;
import com.lanvavia.battleoflegion.InitCallback;
import com.lanvavia.battleoflegion.SDKAgent;
import com.lanvavia.battleoflegion.TaskActiveListener;
import com.lanvavia.battleoflegion.ads.model.AdBase;
import com.sollatro.app.AppActivity;
import com.sollatro.app.AppLogger;

import org.json.JSONObject;

public class AdSdkManager {
    private static AdSdkManager _instance = null;

    private boolean initialized = false;

    private Activity activity = null;

    /**
     * Starts at 0, so the first loadAdsIfDue always loads. After that it holds the time a load
     * thread was last started, not when loading finished.
     */
    private long lastAdLoadTime = 0;

    /**
     * Script function names; an empty name suppresses the call in sendCallback. onShowCallback
     * receives show, close and no-video events, and onRewardCallback receives only rewards.
     */
    private String onShowCallback = "";
    private String onRewardCallback = "";
    /**
     * Overwritten by every showVideo and attached to every later event, interstitial ones
     * included, so events carry the token of the most recent video request.
     */
    private String callbackToken = "";

    public static AdSdkManager getInstance() {
        if (_instance == null) _instance = new AdSdkManager();

        return _instance;
    }

    private Activity getActivity() {
        return activity;
    }

    /**
     * initSdk catches its own exceptions, so initialized becomes true even when SDK creation
     * fails, and later calls only hand over their activity, such as a recreated one.
     */
    public void init(Activity activity) {
        AppLogger.info("YFSdkManager", "start init this manager");
        try {
            this.activity = activity;
            if (initialized) {
                return;
            }
            AppLogger.info("YFSdkManager", "will create SDKAgent in ui thread");
            initSdk();
            initialized = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Listeners are registered before onCreate so they are in place when the SDK starts reporting.
     */
    private void initSdk() {
        AppLogger.info("YFSdkManager", "SDKAgent do init");
        try {
            SDKAgent.setDebug(AppActivity.isApkInDebug());
            SDKAgent.setAdListener(adListener);
            SDKAgent.setGDPRListener(gdprListener);
            SDKAgent.setTaskActivedListener(taskActiveListener);
            SDKAgent.setVersionCheckEnable(false);
            AppLogger.info("YFSdkManager", "SDKAgent onCreate");
            SDKAgent.onCreate(getActivity(), new InitCallback() {
                @Override
                public void onStart() {
                    AppLogger.info("YFSdkManager", "sdk agent on Start");
                }

                @Override
                public void onEnd() {
                    AppLogger.info("YFSdkManager", "sdk agent on End");
                    // First load after startup; lastAdLoadTime is still 0, so the throttle passes.
                    loadAdsIfDue();
                }
            });
        } catch (Exception e) {
            AppLogger.warn("YFSdkManager", "sdk agent create exception: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Example: a load started at t = 0 s. If hasVideo finds nothing at t = 20 s, the interval is
     * 20000 ms, which is not above 30000, so nothing happens. At t = 31 s a new load thread starts
     * and lastAdLoadTime moves to 31 s.
     */
    private void loadAdsIfDue() {
        try {
            long now = System.currentTimeMillis();
            long interval = now - lastAdLoadTime;
            AppLogger.info("YFSdkManager", "try load ad. interval: " + interval + "(ms)");

            if (interval > 30 * 1000) {
                // onLoadAds runs on its own thread so callers such as hasVideo return at once; its
                // failures are only logged and do not reset the timestamp.
                Thread threadStartLoadAds = new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    AppLogger.info("YFSdkManager", "start load ads");
                                    SDKAgent.onLoadAds(getActivity());
                                } catch (Exception e) {
                                    AppLogger.error("YFSdkManager", "startLoadAds exception: " + e.toString());
                                }
                            }
                        }
                );
                threadStartLoadAds.start();
                lastAdLoadTime = now;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing before init, and forwards the activity stored by the latest init call.
     */
    public void onResume(){
        try {
            if (!initialized) {
                return;
            }

            SDKAgent.onResume(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onPause(){
        try {
            if (!initialized) {
                return;
            }

            SDKAgent.onPause(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onDestroy(){
        try {
            if (!initialized) {
                return;
            }

            // exit is called before onDestroy, both with the stored activity; initialized stays
            // true afterwards.
            SDKAgent.exit(getActivity());
            SDKAgent.onDestroy(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Show and reward events are forwarded to the script layer with code 0, and close events with
     * code 103; load success, no-fill, errors and clicks are only logged.
     */
    private AdListener adListener = new AdListener() {
        @Override
        public void onAdLoadSucceeded(AdBase adBase) {
            try {
                AppLogger.info("YFSdkManager", "ad on load succeeded." +
                                                        " type:" + adBase.type +
                                                        " name:" + adBase.name +
                                                        " page:" + adBase.page +
                                                        " adId:" + adBase.adId +
                                                        " startTime:" + adBase.adStartLoadTime +
                                                        " loadedTime:" + adBase.adLoadedTime +
                                                        " lastFailTime:" + adBase.lastLoadFailedTime );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAdNoFound(AdBase adBase) {
            AppLogger.info("YFSdkManager", "ad load no found");
        }

        @Override
        public void onAdError(AdBase adBase, String msg, Exception e) {
            try {
                AppLogger.info("YFSdkManager", "ad on load err." +
                        " type:" + adBase.type +
                        " name:" + adBase.name +
                        " page:" + adBase.page +
                        " adId:" + adBase.adId +
                        " startTime:" + adBase.adStartLoadTime +
                        " loadedTime:" + adBase.adLoadedTime +
                        " lastFailTime:" + adBase.lastLoadFailedTime );

                AppLogger.info("YFSdkManager", "ad load err. msg: " + msg);

                if(e!=null){
                    e.printStackTrace();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        @Override
        public void onRewarded(AdBase adBase) {
            try {
                super.onRewarded(adBase);
                AppLogger.info("YFSdkManager", "ad onRewarded." +
                        " type:" + adBase.type +
                        " name:" + adBase.name +
                        " page:" + adBase.page +
                        " adId:" + adBase.adId +
                        " startTime:" + adBase.adStartLoadTime +
                        " loadedTime:" + adBase.adLoadedTime +
                        " lastFailTime:" + adBase.lastLoadFailedTime );

                JSONObject data = new JSONObject();
                data.put("type", adBase.type);
                data.put("name", adBase.name);
                data.put("page", adBase.page);
                data.put("adId", adBase.adId);
                data.put("msg", "on reward succeed");

                // Uses onRewardCallback, the name passed to the latest showVideo.
                sendCallback(onRewardCallback, 0, callbackToken, data.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAdShow(AdBase adBase) {
            try {
                super.onAdShow(adBase);
                AppLogger.info("YFSdkManager", "ad onShow." +
                        " type:" + adBase.type +
                        " name:" + adBase.name +
                        " page:" + adBase.page +
                        " adId:" + adBase.adId +
                        " startTime:" + adBase.adStartLoadTime +
                        " loadedTime:" + adBase.adLoadedTime +
                        " lastFailTime:" + adBase.lastLoadFailedTime );

                JSONObject data = new JSONObject();
                data.put("type", adBase.type);
                data.put("name", adBase.name);
                data.put("page", adBase.page);
                data.put("adId", adBase.adId);
                data.put("msg", "on show succeed");

                sendCallback(onShowCallback, 0, callbackToken, data.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAdClosed(AdBase adBase) {
            try {
                super.onAdClosed(adBase);
                AppLogger.info("YFSdkManager", "ad onClosed." +
                        " type:" + adBase.type +
                        " name:" + adBase.name +
                        " page:" + adBase.page +
                        " adId:" + adBase.adId +
                        " startTime:" + adBase.adStartLoadTime +
                        " loadedTime:" + adBase.adLoadedTime +
                        " lastFailTime:" + adBase.lastLoadFailedTime );

                JSONObject data = new JSONObject();
                data.put("type", adBase.type);
                data.put("name", adBase.name);
                data.put("page", adBase.page);
                data.put("adId", adBase.adId);
                data.put("msg", "on ad closed");

                // Close also goes to the show callback; code 103 tells it apart from the show
                // event's 0.
                sendCallback(onShowCallback, 103, callbackToken, data.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAdClicked(AdBase adBase) {
            super.onAdClicked(adBase);
            AppLogger.info("YFSdkManager", "ad onClicked." +
                    " type:" + adBase.type +
                    " name:" + adBase.name +
                    " page:" + adBase.page +
                    " adId:" + adBase.adId +
                    " startTime:" + adBase.adStartLoadTime +
                    " loadedTime:" + adBase.adLoadedTime +
                    " lastFailTime:" + adBase.lastLoadFailedTime );
        }
    };

    /**
     * GDPR answers and task rewards are only logged; nothing is granted or stored.
     */
    GDPRListener gdprListener = new GDPRListener() {
        @Override
        public void disagree() {
            AppLogger.info("YFSdkManager", "GDPR disagree");
        }

        @Override
        public void agree() {
            AppLogger.info("YFSdkManager", "GDPR agree");
        }
    };

    TaskActiveListener taskActiveListener = new TaskActiveListener() {
        @Override
        public void onReward(Context context, int coins) {
            AppLogger.info("YFSdkManager", "tast active on reward");
        }
    };

    /**
     * data is already a JSON string, so it is nested as a string value. The JS call is skipped
     * when functionName is null or empty. The stored activity must be an AppActivity, otherwise
     * the cast throws and the exception is only printed.
     */
    private void sendCallback(String functionName, int code, String token, String data)
    {
        try {
            JSONObject rst = new JSONObject();
            rst.put("code", code);
            rst.put("token", token);
            rst.put("data", data);

            if (functionName != null && !"".equals(functionName)) {
                AppActivity activityInstant = (AppActivity)getActivity();
                activityInstant.callJS(functionName, rst.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The availability result is not used here; the check runs for its warning log and throttled
     * reload, and the show is attempted either way.
     */
    public void showInterstitial(String page, int type) {
        try {
            this.hasInterstitial(page);
            SDKAgent.showInterstitial(page, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideInterstitial(){
        try {
            SDKAgent.hideInterstitial(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * hasVideo is checked before the show, so it reflects the state before the attempt.
     * SDKAgent.showVideo is called even when it is false, and the 105 error then goes to
     * onShowCallback, not the reward callback, with empty ad fields.
     */
    public void showVideo(String page, String userId, String rewardName, int rewardCount, String adShowToken, String onRewardCallback){
        try {
            //callback function
            this.onRewardCallback = onRewardCallback;
            this.callbackToken = adShowToken;
            //if ad has not loaded, return error.
            boolean has = this.hasVideo(page);
            SDKAgent.showVideo(page);
            if(!has){
                JSONObject data = new JSONObject();
                data.put("type", "");
                data.put("name", "");
                data.put("page", "");
                data.put("adId", "");
                data.put("msg", "no ad laded. try loading.");

                sendCallback(onShowCallback, 105, callbackToken, data.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false on any exception. A miss logs a warning and may start a reload through the
     * 30-second throttle, so frequent polling starts at most one load per 30 seconds.
     */
    public boolean hasInterstitial(String page) {
        try {
            boolean rst = SDKAgent.hasInterstitial(page);
            if (!rst) {
                AppLogger.warn("YFSdkManager", "has no inter ad. page: " + page);

                loadAdsIfDue();
            }
            return rst;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same contract as hasInterstitial, for video ads.
     */
    public boolean hasVideo(String page){
        try {
            boolean rst = SDKAgent.hasVideo(page);
            if (!rst) {
                AppLogger.warn("YFSdkManager", "has no video ad. page: " + page);

                loadAdsIfDue();
            }
            return rst;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Replaces the name used for show, close and no-video events; "" or null turns those calls
     * off.
     */
    public void setOnShowCallback(String onShowCallback){
        this.onShowCallback = onShowCallback;
    }
}
