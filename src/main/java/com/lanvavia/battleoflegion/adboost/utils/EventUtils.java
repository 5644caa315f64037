/*
 * Builds a log record of string fields and hands it to StatisticsTracker under the push token or
 * the self-ad token. Each call makes a new Log, so no two records share state.
 */
package com.lanvavia.battleoflegion.adboost.utils;

import com.aliyun.sls.android.sdk.model.Log;
import com.lanvavia.battleoflegion.adboost.SelfConstant;
import com.lanvavia.battleoflegion.adboost.model.SelfAdData;
import com.zenratra.analytics.statistics.StatisticsTracker;
import com.zenratra.core.plugin.AppInitializer;

/**
 * Reports push and self-ad events as statistics events.
 */
public class EventUtils {

    /**
     * count is the number of pushes posted; the push is named by its config id.
     */
    public static void eventPush(int count) {
        Log log = new Log();
        // The push id is read from the cache, not passed in, so it is whichever id was stored
        // last; numbers are stored as text.
        log.PutContent("push_id", String.valueOf(AppInitializer.cache.getInt("last_push_id")));
        log.PutContent("count", String.valueOf(count));
        StatisticsTracker.getInstance().trackEvent(SelfConstant.PUSH_EVENT_TOKEN, log);
    }

    /**
     * action is what the user did with the ad, e.g. "install".
     */
    public static void event(String adtype, String page, String action, SelfAdData data) {
        // data must not be null, since its fields are read directly; name, pkgname and ad_pubid
        // identify the ad in the record.
        Log log = new Log();
        log.PutContent("adtype", adtype);
        log.PutContent("page", page);
        log.PutContent("action", action);
        log.PutContent("name", data.name);
        log.PutContent("pkgname", data.pkgname);
        log.PutContent("ad_pubid", data.ad_pubid);
        StatisticsTracker.getInstance().trackEvent(SelfConstant.EVENT_TOKEN, log);
    }
}
