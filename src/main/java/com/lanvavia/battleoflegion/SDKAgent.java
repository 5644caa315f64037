/*
 * Static facade the game calls from its activity lifecycle. onCreate starts the platform and
 * records the first launch time; onLoadAds then reads the cached config strings into
 * AdConfigService, AdManager, Push, selfAds and tasks; onResume refreshes expired data and pays
 * finished tasks. Show calls go to AdManager and fall back to onAdNoFound on adListener when
 * nothing is ready. All state is static and shared by every activity, and nothing loads until a
 * config has been cached before onLoadAds runs.
 */
package com.lanvavia.battleoflegion;

import android.app.Activity;
import android.text.TextUtils;

import com.lanvavia.battleoflegion.adboost.model.Push;
import com.lanvavia.battleoflegion.adboost.model.SelfAdData;
import com.lanvavia.battleoflegion.adboost.model.SelfImageInfo;
import com.lanvavia.battleoflegion.adboost.model.SelfVideoInfo;
import com.lanvavia.battleoflegion.adboost.model.TaskData;
import com.lanvavia.battleoflegion.ads.model.AdBase;
import com.lanvavia.battleoflegion.nads.AdManager;
import com.lanvavia.battleoflegion.nads.ad.ironsource.IronSourceSDK;
import com.lanvavia.battleoflegion.nads.service.AdConfigService;
import com.zenratra.analytics.usage.ForegroundMonitor;
import com.zenratra.core.plugin.AppInitializer;
import com.zenratra.core.plugin.CallbackListener;
import com.zenratra.core.plugin.PluginCore;
import com.zenratra.utils.DLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The ad SDK's entry points: network ads through AdManager, and from the cloud config the push,
 * the self ads and the reward tasks.
 */
public class SDKAgent {
    /**
     * Starts as a no-op listener so noAd and AdManager can call it before the game sets its own;
     * noAd calls it without a null check, so it must not be set to null.
     */
    static AdListener adListener = new AdListener();
    /**
     * May stay null; onResume checks it before paying a reward.
     */
    static TaskActiveListener taskActiveListener;
    static boolean versionCheckEnable = true;
    /**
     * The self ads of the config's "campaign" and the reward tasks of its "task".
     */
    public static List<SelfAdData> selfAds = new ArrayList<SelfAdData>();
    /**
     * Replaced by a new list in onLoadAds only when the cached task JSON changes, never edited in
     * place.
     */
    public static List<TaskData> tasks = new ArrayList<TaskData>();
    /**
     * The task JSON last parsed. Comparing it with the cache lets an unchanged task list keep its
     * TaskData objects instead of being parsed again.
     */
    private static String taskJson;

    public static void setDebug(boolean debug) {
        PluginCore.setDebugMode(debug);
    }

    public static void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public static void setGDPRListener(GDPRListener listener) {
        PluginCore.addConsentCallback(listener);
    }

    public static void setTaskActivedListener(TaskActiveListener listener) {
        taskActiveListener = listener;
    }

    public static void setVersionCheckEnable(boolean enable) {
        versionCheckEnable = enable;
    }

    /**
     * Starts the platform with the activity; onEnd follows each time the cloud config has loaded.
     * Going to the background shows the push when one is due.
     */
    public static void onCreate(Activity activity, final InitCallback callback) {
        // Called before any setup, so onStart always comes before onEnd.
        callback.onStart();
        // The push windows count from the first start until a new push id resets them.
        if (AppInitializer.cache.getLong("last_app_start_time") == -1) {
            // -1 is read as absent, so only the very first launch stores a time; later launches
            // keep it.
            AppInitializer.cache.putLong("last_app_start_time", System.currentTimeMillis());
        }
        // Runs on each move to the background; hasPush decides whether a push is due, and only
        // then is it shown on the application context.
        ForegroundMonitor.getInstance().addBackgroundListener(new ForegroundMonitor.BackgroundListener() {
            @Override
            public void onBackground() {
                if (Push.getInstance().hasPush()) {
                    Push.showPush(AppInitializer.application);
                }
            }
        });
        // callback is final so the anonymous listener can capture it; onEnd is called from
        // PluginCore's listener, each time it fires.
        PluginCore.init(activity, new CallbackListener() {
            @Override
            public void onCall() {
                callback.onEnd();
            }
        });
    }

    /**
     * Reads the cached cloud config: loads its network ads, the push, the self ads (caching their
     * images) and the reward tasks.
     */
    public static void onLoadAds(Activity activity) {
        // The raw config JSON. If it is empty, loadConfig returns early, so on a first run
        // allAdDatas stays null and loadAds creates nothing.
        String cfg = AppInitializer.cache.getString("last_app_cfg");
        // Must come before loadAds, which reads the allAdDatas this call builds.
        AdConfigService.getInstance().loadConfig(cfg);
        // AdManager keeps this exact listener, so a later setAdListener call reaches the adapters
        // only after onLoadAds runs again.
        AdManager.getInstance().loadAds(activity, adListener);
        try {
            // The push is read in its own try, so a bad push only logs and the ads above are
            // already loading.
            JSONObject push = TextUtils.isEmpty(cfg) ? null : new JSONObject(cfg).optJSONObject("push");
            if (push != null) {
                Push.getInstance().loadPush(push.toString());
            }
        } catch (Exception e) {
            DLog.e(e);
        }
        // Parsed again on every call, unlike tasks, so self ads follow each cached campaign and
        // cache their images each time.
        List<SelfAdData> ads = parse(AppInitializer.cache.getString("last_app_campaign"), SelfAdData.class);
        for (SelfAdData ad : ads) {
            ad.cacheImage();
        }
        // The list is fully built before it is assigned, so readers of selfAds only ever see a
        // complete list.
        selfAds = ads;
        // Tasks keep their state while the config's task list is unchanged.
        String task = AppInitializer.cache.getString("last_app_task");
        // TextUtils.equals treats two nulls as equal: on a first call with no cached tasks,
        // taskJson is also null, parsing is skipped and tasks stays empty.
        if (!TextUtils.equals(task, taskJson)) {
            List<TaskData> list = parse(task, TaskData.class);
            for (TaskData t : list) {
                // Start time in seconds. -1 means the task is new, so it gets the current time,
                // which is stored and kept across launches.
                long start = AppInitializer.cache.getLong(taskKey(t) + "start");
                if (start == -1) {
                    start = System.currentTimeMillis() / 1000;
                    AppInitializer.cache.putLong(taskKey(t) + "start", start);
                }
                t.taskStartTime = start;
                // Restores the paid flag that onResume stores under the same key.
                t.result = AppInitializer.cache.getBoolean(taskKey(t) + "paid");
            }
            // Assigned together with taskJson, so the next call treats this list as current.
            tasks = list;
            taskJson = task;
        }
    }

    private static String taskKey(TaskData t) {
        // Tasks are identified by type, name and package, so config entries equal in all three
        // share a start time and paid flag. Example: tasktype 1, name a, pkgname b gives
        // task_1_a_b_, and start or paid is appended.
        return "task_" + t.tasktype + "_" + t.name + "_" + t.pkgname + "_";
    }

    /**
     * A JSON array of objects whose keys name the public fields, with "img" and "video" lists.
     */
    static <T extends SelfAdData> List<T> parse(String json, Class<T> cls) {
        // Always returns a list: empty for empty input, and on a parse error it holds the items
        // read before the failing one.
        List<T> list = new ArrayList<T>();
        if (TextUtils.isEmpty(json)) {
            return list;
        }
        try {
            // The whole string must be a JSON array; a JSON object throws here and the result is
            // empty.
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // T needs a public no-argument constructor, or newInstance throws and parsing
                // stops with what was read so far.
                T data = cls.newInstance();
                // getFields lists public fields, inherited ones included, so TaskData also gets
                // SelfAdData's fields. Static fields are skipped, and a missing key leaves the
                // field at its default.
                for (Field f : cls.getFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || !obj.has(f.getName())) {
                        continue;
                    }
                    // Only String, int, Integer and long fields are filled; boolean, double and
                    // other fields keep their defaults even when the key is present. A non-numeric
                    // value gives 0 through optInt or optLong.
                    if (f.getType() == String.class) {
                        f.set(data, obj.optString(f.getName()));
                    } else if (f.getType() == int.class || f.getType() == Integer.class) {
                        f.set(data, obj.optInt(f.getName()));
                    } else if (f.getType() == long.class) {
                        f.set(data, obj.optLong(f.getName()));
                    }
                }
                // img and video are lists and are read by hand; data.img and data.video must
                // already exist in the class, since items are added to them directly.
                JSONArray img = obj.optJSONArray("img");
                // A missing array leaves the list empty; an element that is not an object throws
                // from getJSONObject and ends parsing.
                for (int j = 0; img != null && j < img.length(); j++) {
                    SelfImageInfo info = new SelfImageInfo();
                    info.imgtype = img.getJSONObject(j).optString("imgtype");
                    info.imgurl = img.getJSONObject(j).optString("imgurl");
                    data.img.add(info);
                }
                JSONArray video = obj.optJSONArray("video");
                for (int j = 0; video != null && j < video.length(); j++) {
                    SelfVideoInfo info = new SelfVideoInfo();
                    info.condition = video.getJSONObject(j).optString("condition");
                    info.priority = video.getJSONObject(j).optInt("priority");
                    data.video.add(info);
                }
                list.add(data);
            }
        } catch (Exception e) {
            DLog.e("adboost data error", e);
        }
        return list;
    }

    /**
     * Fetches the cloud config again once it is due, and pays each reward task that has just
     * finished.
     */
    public static void onResume(Activity activity) {
        // Forwarded so IronSource follows the activity's resume.
        IronSourceSDK.onResume(activity);
        PluginCore.updateDataIfExpired(activity);
        for (TaskData t : tasks) {
            // The paid flag is stored before the listener is told, so a throwing listener still
            // leaves the task marked paid in the cache.
            if (t.hasTaskResult()) {
                AppInitializer.cache.putBoolean(taskKey(t) + "paid", true);
                // Without a listener the task is still marked paid, and its coins go to no one.
                if (taskActiveListener != null) {
                    taskActiveListener.onReward(activity, t.coins);
                }
            }
        }
    }

    public static void onPause(Activity activity) {
        IronSourceSDK.onPause(activity);
    }

    /**
     * Only logs; nothing is released or reset.
     */
    public static void exit(Activity activity) {
        DLog.d("SDKAgent exit");
    }

    public static void onDestroy(Activity activity) {
        DLog.d("SDKAgent onDestroy");
    }

    /**
     * Reports a missing ad through a new AdBase carrying only type and page; name and adId stay
     * null.
     */
    private static void noAd(String type, String page) {
        AdBase ad = new AdBase();
        ad.type = type;
        ad.page = page;
        adListener.onAdNoFound(ad);
    }

    /**
     * page is not read here or in hasInterstitial; readiness depends only on the ad type.
     */
    public static boolean hasVideo(String page) {
        return AdManager.getInstance().getReadyAdapter("video") != null;
    }

    public static boolean hasInterstitial(String page) {
        return AdManager.getInstance().getReadyAdapter("interstitial") != null;
    }

    public static void showVideo(String page) {
        if (!AdManager.getInstance().showVideo(page)) {
            noAd("video", page);
        }
    }

    /**
     * type is the game's kind of interstitial; every kind shows the ready interstitial, or else
     * the ready native ad on the current activity.
     */
    public static void showInterstitial(String page, int type) {
        // The native ad is tried only when no interstitial showed, and noAd fires only when both
        // fail. type is not read.
        if (!AdManager.getInstance().showInterstitial(page)
                && !AdManager.getInstance().showNative(PluginCore.currentActivity, page)) {
            noAd("interstitial", page);
        }
    }

    /**
     * The networks' interstitials are full screen and close themselves; a shown native ad is
     * ended here.
     */
    public static void hideInterstitial(Activity activity) {
        DLog.d("SDKAgent hideInterstitial");
        AdManager.getInstance().hideNative();
    }
}
