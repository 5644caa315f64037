/*
 * Downloads images once and keeps them as files. setCacheDir must be called first: without a
 * folder every URL maps to no file, so exists is false and cacheImg does nothing. file maps a URL
 * to cacheDir plus the MD5 of the URL, so the same URL always lands on the same name. cacheImg
 * fetches the image through HttpUtils and writes the body, and getCache decodes the stored file on
 * the calling thread.
 */
package com.zenratra.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.zenratra.analytics.usage.Md5Util;
import com.zenratra.utils.http.Callback;
import com.zenratra.utils.http.HttpUtils;
import com.zenratra.utils.http.Request;
import com.zenratra.utils.http.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image cache on disk: each image is stored in the cache folder under the md5 of its URL.
 */
public class ImgLoader {
    private static final ImgLoader instance = new ImgLoader();
    private String cacheDir;

    private ImgLoader() {
    }

    public static ImgLoader getInstance() {
        return instance;
    }

    public void setCacheDir(String dir) {
        cacheDir = dir;
    }

    private File file(String url) {
        // An empty URL is treated like a missing folder and maps to no file.
        return TextUtils.isEmpty(cacheDir) || TextUtils.isEmpty(url) ? null : new File(cacheDir, Md5Util.md5(url));
    }

    public boolean exists(String url) {
        File f = file(url);
        return f != null && f.isFile();
    }

    /**
     * Downloads the image in the background unless it is cached. The file appears only once it is
     * complete.
     */
    public void cacheImg(final String url) {
        final File f = file(url);
        // An existing file is taken as complete, because a download only appears under its final
        // name after the rename.
        if (f == null || f.isFile()) {
            return;
        }
        HttpUtils.get(url, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                DLog.e("image download failed " + url, e);
            }

            @Override
            public void onResponse(Response response) {
                // Writing to a .tmp sibling and renaming it keeps exists and getCache from seeing
                // a half-written body; when the rename fails or a write error occurs, the temp
                // file is deleted.
                File tmp = new File(f.getPath() + ".tmp");
                try {
                    FileOutputStream out = new FileOutputStream(tmp);
                    out.write(response.responseContent);
                    out.close();
                    if (!tmp.renameTo(f)) {
                        tmp.delete();
                    }
                } catch (IOException e) {
                    DLog.e("image save failed " + url, e);
                    tmp.delete();
                }
            }
        });
    }

    /**
     * The cached image decoded, or null when it is not cached or does not decode.
     */
    public Bitmap getCache(String url) {
        // A file that is present but not a valid image decodes to null, the same result as a
        // missing one.
        return exists(url) ? BitmapFactory.decodeFile(file(url).getPath()) : null;
    }
}
