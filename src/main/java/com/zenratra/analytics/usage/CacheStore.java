/*
 * Wraps a single process-wide disk cache. init creates it once from the application context, put
 * writes on a background executor, and get reads at once and returns null before init has run.
 */
package com.zenratra.analytics.usage;

import android.content.Context;

import com.zenratra.analytics.statistics.TaskExecutor;
import com.zenratra.utils.SDiskCache;

import java.io.Serializable;

public class CacheStore {

    private static SDiskCache cache;

    public static synchronized void init(Context context)
    {
        if(cache == null)
            cache = SDiskCache.get(context.getApplicationContext());
    }

    public static void put(final String key, final Serializable value)
    {
        // The write is queued rather than done here, so a get made right after put may still see
        // the old value.
        TaskExecutor.getInstance().execute(new Runnable() {
            public void run() {
                cache.put(key, value);
            }
        });
    }


    public static Object get(String key) {
        if(cache == null) return null;
        return cache.getAsObject(key);
    }


}
