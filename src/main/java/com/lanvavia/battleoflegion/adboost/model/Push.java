/*
 * Holds one process-wide push configuration parsed from JSON and turns it into a local
 * notification. loadPush fills the singleton's text entries, images, sound rule and time settings,
 * and resets the persisted counters in AppInitializer.cache when the config id changes. hasPush
 * reads those settings together with the persisted timestamps to decide whether a push is due now,
 * and it records the push whenever it answers yes. showPush then picks an image, starts caching
 * it, and after a random delay posts either a big-picture or a plain notification. The static
 * pushImageUrl is the value that showPush hands to its delayed task.
 */
package com.lanvavia.battleoflegion.adboost.model;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.lanvavia.battleoflegion.adboost.SelfConstant;
import com.lanvavia.battleoflegion.adboost.utils.EventUtils;
import com.zenratra.core.plugin.AppInitializer;
import com.zenratra.core.plugin.PluginCore;
import com.zenratra.core.plugin.GdprConfig;
import com.zenratra.utils.DLog;
import com.zenratra.utils.ImgLoader;
import com.zenratra.utils.NotifyUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class Push {

    /**
     * Eager singleton; the static senders read the config through getInstance, so they see
     * whatever loadPush last stored.
     */
    private static final Push instance = new Push();
    private int pushId;
    /**
     * Sound and vibration mode from the config's "rule": 0 turns on both, 1 sound only, 3
     * vibration only; any other value leaves both off.
     */
    private int pushRule;
    /**
     * localTime is an "H1-H2" hour window, silenceTime a comma list of hour marks, delayRange a
     * "min-max" range in seconds.
     */
    private String localTime, silenceTime, delayRange;
    private List<PushInfo> pushInfos;
    private List<ImgInfo> imgInfos;
    /**
     * Written by showPush and read later by its delayed runnable; a second showPush before the
     * first delay ends overwrites it for both runs.
     */
    static String pushImageUrl;

    /**
     * One of these platform drawables is picked at random as the small icon for each notification.
     */
    private static final int[] pushIcons = new int[]{android.R.drawable.star_on, android.R.drawable.ic_input_add};

    private Push() {
    }

    public static Push getInstance() {
        return instance;
    }

    /**
     * Starts the image download before the delay so the image may already be cached when the
     * runnable fires; if it isn't cached yet, or the bitmap can't be read, a plain text push is
     * sent instead.
     */
    public static void showPush(final Context context) {
        pushImageUrl = getInstance().pickImageUrl();
        if (!TextUtils.isEmpty(pushImageUrl)) {
            // The config stores a relative path; the full URL built here is the same key later
            // used for exists and getCache, so both lookups must use this value.
            pushImageUrl = GdprConfig.buildUrl(GdprConfig.imgBaseUrl, pushImageUrl);
            ImgLoader.getInstance().cacheImg(pushImageUrl);
        }
        PluginCore.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(pushImageUrl)) {
                    sendPush(context);
                } else {
                    if (ImgLoader.getInstance().exists(pushImageUrl)) {
                        Bitmap bitmap = ImgLoader.getInstance().getCache(pushImageUrl);
                        if (bitmap != null) {
                            sendBigPicPush(context, bitmap);
                        } else {
                            sendPush(context);
                        }
                    } else {
                        sendPush(context);
                    }
                }
            }
        }, getInstance().getDelaySeconds() * 1000);
    }

    /**
     * Big-picture variant of sendPush with the downloaded bitmap as the expanded image; it returns
     * without showing or counting anything if there is no launch intent or no push text.
     */
    static void sendBigPicPush(Context context, Bitmap bitmap) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        Intent mainIntent = pm.getLaunchIntentForPackage(packageName);
        if (mainIntent == null) {
            return;
        }
        int requestCode = 100;
        // These extras let the launched activity tell a notification tap apart from a normal
        // start. SINGLE_TOP reuses the activity if it is already on top. UPDATE_CURRENT puts this
        // push's extras on the PendingIntent that an earlier push with the same request code made.
        mainIntent.putExtra("push_intent_click", true);
        mainIntent.putExtra("push_time", System.currentTimeMillis());
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, mainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // With no parsed text entries this is null, so no notification is shown and no event is
        // sent.
        PushInfo pushInfo = getInstance().randomPushInfo();
        if (pushInfo == null) {
            DLog.d("push action pushInfo is null");
            return;
        }
        Random random = new Random();
        int num = random.nextInt(pushIcons.length);
        int resId = pushIcons[num];
        String notifyTitle = pushInfo.title;
        String content = pushInfo.desc;
        boolean isVoice = false;
        boolean isVibrate = false;
        // Maps pushRule to the two flags; a rule of 2 or any unlisted value gives a silent push
        // with no vibration.
        switch (getInstance().pushRule) {
            case 0: {
                isVoice = true;
                isVibrate = true;
                break;
            }
            case 1: {
                isVoice = true;
                break;
            }
            case 3: {
                isVibrate = true;
                break;
            }
        }

        NotifyUtil notifyUtil = new NotifyUtil(context);
        // The large icon comes from loadNotifyBitmap; the downloaded bitmap is the expanded
        // picture.
        notifyUtil.sendMessageBigPic(pendingIntent, resId, loadNotifyBitmap(context), bitmap, "", notifyTitle, content, isVoice, isVibrate, false);
        DLog.d("pushEvent:11111111 ");
        // The push event is reported only after NotifyUtil has been given the notification.
        EventUtils.eventPush(1);
    }

    /**
     * Text-only notification, built with the same launch intent, random text and sound rule as
     * sendBigPicPush.
     */
    static void sendPush(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        Intent mainIntent = pm.getLaunchIntentForPackage(packageName);
        if (mainIntent == null) {
            return;
        }
        int requestCode = 100;
        mainIntent.putExtra("push_intent_click", true);
        mainIntent.putExtra("push_time", System.currentTimeMillis());
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, mainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PushInfo pushInfo = getInstance().randomPushInfo();
        if (pushInfo == null) {
            DLog.d("push action pushInfo is null");
            return;
        }
        Random random = new Random();
        int num = random.nextInt(pushIcons.length);
        int resId = pushIcons[num];
        String notifyTitle = pushInfo.title;
        String content = pushInfo.desc;
        boolean isVoice = false;
        boolean isVibrate = false;
        switch (getInstance().pushRule) {
            case 0: {
                isVoice = true;
                isVibrate = true;
                break;
            }
            case 1: {
                isVoice = true;
                break;
            }
            case 3: {
                isVibrate = true;
                break;
            }
        }

        NotifyUtil notifyUtil = new NotifyUtil(context);
        notifyUtil.sendMessage(pendingIntent, resId, loadNotifyBitmap(context), "", notifyTitle, content, isVoice, isVibrate, false);
        DLog.d("pushEvent:11111111 ");
        EventUtils.eventPush(1);
    }

    /**
     * Prefers the remote notify icon if ImgLoader already has it cached; otherwise it falls back
     * to the app's own launcher icon.
     */
    private static Bitmap loadNotifyBitmap(Context context) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(GdprConfig.notifyIconUrl)) {
            bitmap = ImgLoader.getInstance().getCache(GdprConfig.notifyIconUrl);
            if (bitmap != null) {
                return bitmap;
            }
        }
        ApplicationInfo ai = null;
        PackageManager pm = null;
        try {
            pm = context.getApplicationContext().getPackageManager();
            ai = pm.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            ai = null;
        }
        Drawable drawable = pm.getApplicationIcon(ai);
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // An adaptive launcher icon is no BitmapDrawable, so it is drawn onto a bitmap.
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    /**
     * Fills the singleton from the config JSON. The lists are replaced only when their array is
     * present and non-empty, so a config without "info" or "img" keeps the earlier lists. A parse
     * error is printed, and fields assigned before it keep their new values.
     */
    public void loadPush(String json) {
        String language = GdprConfig.language;
        Push p = getInstance();
        try {
            JSONObject jobj = new JSONObject(json);
            p.pushId = jobj.optInt("id");
            int lastpushId = AppInitializer.cache.getInt("last_push_id");
            // Counters are reset only when a stored id other than -1 exists and differs from the
            // new one, so a new campaign id restarts the silence schedule from now.
            if (lastpushId != -1 && lastpushId != p.pushId) {
                resetPushState();
            }
            AppInitializer.cache.putInt("last_push_id", p.pushId);
            p.pushRule = jobj.optInt("rule");
            p.localTime = jobj.optString("localtime");
            p.silenceTime = jobj.optString("silencetime");
            p.delayRange = jobj.optString("delay");
            JSONArray infoJson = jobj.optJSONArray("info");
            JSONArray imgJson = jobj.optJSONArray("img");

            if (infoJson != null && infoJson.length() > 0) {
                List<PushInfo> pushInfos = new ArrayList<>();
                PushInfo pushInfo = null;
                for (int i = 0; i < infoJson.length(); i++) {
                    JSONObject item = infoJson.getJSONObject(i);
                    pushInfo = new PushInfo();
                    // Localized keys win: with language "de" it reads "title_de" and "desc_de",
                    // otherwise plain "title" and "desc"; an entry lacking both pairs is dropped.
                    if (item.has("title_" + language) && item.has("desc_" + language)) {
                        pushInfo.title = item.optString("title_" + language);
                        pushInfo.desc = item.optString("desc_" + language);
                        pushInfos.add(pushInfo);
                    } else if (item.has("title") && item.has("desc")) {
                        pushInfo.title = item.optString("title");
                        pushInfo.desc = item.optString("desc");
                        pushInfos.add(pushInfo);
                    }
                }
                this.pushInfos = pushInfos;
            }

            if (imgJson != null && imgJson.length() > 0) {
                List<ImgInfo> imgList = new ArrayList<>();
                ImgInfo imgInfo ;
                for (int i = 0; i < imgJson.length(); i++) {
                    JSONObject item = imgJson.getJSONObject(i);
                    imgInfo = new ImgInfo();
                    // optString yields an empty string for a missing key, so fields are never
                    // null.
                    imgInfo.imageUrl = item.optString("imgurl");
                    imgInfo.language = item.optString("language");
                    imgInfo.resolution = item.optString("resolution");
                    imgInfo.type = item.optString("type");
                    imgList.add(imgInfo);
                }
                this.imgInfos = imgList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class PushInfo {
        String title;
        String desc;
    }

    class ImgInfo {
        String imageUrl;
        String language;
        String resolution;
        String type;
    }

    /**
     * Uniform random pick; returns null when nothing was parsed.
     */
    private PushInfo randomPushInfo() {
        if (pushInfos != null && pushInfos.size() > 0) {
            Random random = new Random();
            int index = random.nextInt(pushInfos.size());
            return pushInfos.get(index);
        }
        return null;
    }

    /**
     * Decides whether a push is due now and, when it is, writes the new index and time to the
     * cache before returning true. It returns false unless push is enabled, at least 3 minutes
     * have passed since the last push, a start time is recorded, the current hour is inside
     * localTime, and the elapsed hours match a silence window.
     */
    public boolean hasPush() {
        if (!SelfConstant.pushEnable) {
            DLog.d("push pushEnable return false");
            return false;
        }

        Calendar c = Calendar.getInstance();
        c.setTime(new Date());

        int pushIndex = AppInitializer.cache.getInt("last_push_index", -1);
        long lastStartTime = AppInitializer.cache.getLong("last_app_start_time");
        long lastPushTime = AppInitializer.cache.getLong("last_push_time");
        long currentTime = System.currentTimeMillis();
        // Hours since the recorded start, as a fraction; 5400000 ms gives 1.5.
        double minTime = (currentTime - lastStartTime) / 3600000d;

        DLog.d("push lastStartTime==>" + lastStartTime + ",currentTime==>" + currentTime + ",minTime==>" + minTime
                + ",localtime==>" + localTime + ",silencetime==>" + silenceTime + ",pushIndex==>" + pushIndex);

        // 180000 ms is the 3-minute gap required between two pushes.
        if (System.currentTimeMillis() - 180000 < lastPushTime) {
            DLog.d("push less than 3 minutes");
            return false;
        }

        // A start time of -1 is what resetPushState writes before it sets the real time; in that
        // state no push is allowed.
        if (lastStartTime != -1) {
            if (TextUtils.isEmpty(localTime)) {
                DLog.d("push localtime is null");
                return false;
            }

            String localTimes[] = localTime.split("-");

            // A localTime that is not exactly two parts skips the remaining checks and ends in
            // false.
            if (localTimes.length == 2) {
                int currentHours = c.get(Calendar.HOUR_OF_DAY);
                int firstLocalHours = Integer.parseInt(localTimes[0]);
                int secondLocalHours = Integer.parseInt(localTimes[1]);
                DLog.d("push currentHours==>" + currentHours + ",firstLocalHours==>" + firstLocalHours
                        + ",secondLocalHours==>" + secondLocalHours);

                // Half-open hour window: "8-22" allows 8:00 through 21:59, and a window whose
                // first hour is not below the second never passes.
                if (currentHours >= firstLocalHours && currentHours < secondLocalHours) {

                } else {
                    DLog.d("push time ctrl");
                    return false;
                }

                // silencetime holds ascending hour marks such as "1,4,24". Each adjacent pair is a
                // window, used at most once and in order. The last mark then repeats, measured
                // from the previous repeat. A config without silencetime has no window.
                String silenceTimes[] = TextUtils.isEmpty(silenceTime) ? new String[0] : silenceTime.split(",");
                if (silenceTimes.length > 0) {
                    int len = silenceTimes.length;
                    int data1 = 0, data2 = 0;
                    pushIndex = AppInitializer.cache.getInt("last_push_index", -1);
                    for (int i = 0; i < len; i++) {
                        // With "1,4,24", the pair windows fire once at 1 to 4 hours and once at 4
                        // to 24 hours; the last mark then fires whenever 24 hours have passed
                        // since the start, or since the last repeat if that is later than the
                        // start.
                        if (i == len - 1) {
                            long pushTime = AppInitializer.cache.getLong("last_second_push_time");
                            if (pushTime > 0 && pushTime > lastStartTime) {
                                minTime = (currentTime - pushTime) / 3600000d;
                            }
                            data1 = Integer.parseInt(silenceTimes[i]);
                            DLog.d("push pushTime==>" + pushTime + ",minTime==>" + minTime + ",data1==>" + data1);
                            if (minTime >= data1) {
                                AppInitializer.cache.putInt("last_push_index", i);
                                AppInitializer.cache.putLong("last_push_time", System.currentTimeMillis());
                                AppInitializer.cache.putLong("last_second_push_time", System.currentTimeMillis());
                                DLog.d("push return true");
                                return true;
                            }
                            continue;
                        }
                        // Windows at or before the stored index are skipped; after a repeat the
                        // index is len-1, so every pair window stays skipped.
                        if (i <= pushIndex) {
                            continue;
                        }
                        data1 = Integer.parseInt(silenceTimes[i]);
                        data2 = Integer.parseInt(silenceTimes[i + 1]);
                        DLog.d("push minTime==>" + minTime + ",data1==>" + data1 + ",data2==>" + data2);
                        // Both bounds are inclusive, so exactly 4 hours in "1,4,24" matches the
                        // earlier window (index 0) first.
                        if (minTime >= data1 && minTime <= data2) {
                            AppInitializer.cache.putInt("last_push_index", i);
                            AppInitializer.cache.putLong("last_push_time", System.currentTimeMillis());
                            DLog.d("push return true");
                            return true;
                        }
                    }
                }
            }
        } else {
            DLog.d("push lastStartTime is null");
        }
        return false;
    }

    /**
     * Records now as the new start and clears the index and both push times to -1, so the 3-minute
     * gap passes and every window becomes usable again.
     */
    private void resetPushState() {
        AppInitializer.cache.putLong("last_app_start_time", System.currentTimeMillis());
        AppInitializer.cache.putInt("last_push_index", -1);
        AppInitializer.cache.putLong("last_push_time", -1);
        AppInitializer.cache.putLong("last_second_push_time", -1);
    }

    /**
     * Example "10-20": min 10, diff 10, result 10 to 19, since nextInt excludes its bound; "5-5"
     * gives 5. An empty value, a value not made of two parts, or a negative min or range falls
     * back to 15 to 19.
     */
    private int getDelaySeconds() {
        if (!TextUtils.isEmpty(delayRange)) {
            String nums[] = delayRange.split("-");
            if (nums.length == 2) {
                int min = Integer.parseInt(nums[0]);
                int diff = Integer.parseInt(nums[1]) - min;
                if (min >= 0 && diff >= 0) {
                    Random random = new Random();
                    return min + (diff > 0 ? random.nextInt(diff) : 0);
                }
            }
        }
        Random random = new Random();
        return random.nextInt(5) + 15;
    }

    /**
     * Collects image URLs for the current language, falls back to "en" entries when none match,
     * and picks one at random; it returns null with no config images or no match. The type and
     * resolution fields are not used here.
     */
    private String pickImageUrl() {
        if (imgInfos == null) return null;

        List<String> tmpList = new ArrayList<String>();
        for (ImgInfo imgInfo : imgInfos) {
            if (!TextUtils.isEmpty(GdprConfig.language) && GdprConfig.language.equals(imgInfo.language)) {
                tmpList.add(imgInfo.imageUrl);
            }
        }
        if (tmpList.size() == 0) {
            for (ImgInfo imgInfo : imgInfos) {
                if ("en".equals(imgInfo.language)) {
                    tmpList.add(imgInfo.imageUrl);
                }
            }
        }
        if (tmpList.size() > 0) {
            Random random = new Random();
            int index = random.nextInt(tmpList.size());
            return tmpList.get(index);
        }
        return null;
    }
}
