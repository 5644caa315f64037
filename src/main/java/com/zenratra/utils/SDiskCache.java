package com.zenratra.utils;

import android.content.Context;

import com.zenratra.analytics.usage.Md5Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Serializable values kept on disk, one file per key, in the app's cache folder.
 */
public class SDiskCache {
    private final File dir;

    private SDiskCache(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    public static SDiskCache get(Context context) {
        return new SDiskCache(new File(context.getCacheDir(), "SDiskCache"));
    }

    private File file(String key) {
        return new File(dir, Md5Util.md5(key));
    }

    /**
     * Writes to a temporary file first, so a reader never sees half a value.
     */
    public synchronized void put(String key, Serializable value) {
        File tmp = new File(dir, Md5Util.md5(key) + ".tmp");
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp));
            out.writeObject(value);
            out.close();
            if (!tmp.renameTo(file(key))) {
                tmp.delete();
            }
        } catch (Exception e) {
            DLog.e("SDiskCache put error", e);
            tmp.delete();
        }
    }

    /**
     * The stored value, or null when absent or unreadable.
     */
    public synchronized Object getAsObject(String key) {
        File f = file(key);
        if (!f.exists()) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(f));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            DLog.e("SDiskCache read error", e);
            return null;
        }
    }
}
