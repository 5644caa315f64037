/*
 * A serializable model of one ad or task entry, with its display fields and lists of images and
 * videos. The helper methods filter those lists by image type, by whether ImgLoader already has
 * the image cached, and by a video condition checked through SysLogChecker, then pick one match at
 * random. cacheImage starts downloading at most one missing "l" image and one missing "p" image
 * per call, so the image pickers find candidates only after those downloads have finished.
 */
package com.lanvavia.battleoflegion.adboost.model;

import com.zenratra.core.device.SysLogChecker;
import com.zenratra.core.plugin.GdprConfig;
import com.zenratra.utils.DLog;
import com.zenratra.utils.ImgLoader;
import com.zenratra.utils.LocalUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SelfAdData implements Serializable, Cloneable {

    private static final long serialVersionUID = -2411396001395229608L;
    public String ad_pubid;
    public String tasktype;
    public String adtype;
    public String pkgname;
    public String action;
    public String name;
    public String title;
    public String page;
    public String pageid;
    public String sdesc;
    public String ldesc;
    public String iconurl;
    public String icon;
    public String res;
    public String feature;
    public String uri;
    public String weburl;
    public String condition;
    public String socialid;
    public String offer_title;
    public String offer_sdesc;
    public String offer_ldesc;
    public String pub_account;
    public long taskStartTime;

    public SelfMarketInfo market ;

    /**
     * Both weight and coins default to 1 when the data does not set them.
     */
    public Integer weight = 1;
    public int coins = 1;
    public int duration; //任务时长，单位秒

    // 广告视频
    public int videoenable;

    public List<SelfImageInfo> img;
    public List<SelfVideoInfo> video;

    /**
     * Both lists start empty, so a new object has no null lists.
     */
    public SelfAdData() {
        super();
        img = new ArrayList<SelfImageInfo>();
        video = new ArrayList<SelfVideoInfo>();
    }

    /**
     * True only when videoenable is 1 and at least one video's condition passes; getRandomVideo
     * does not look at videoenable.
     */
    public boolean hasVideo() {

        if(this.videoenable != 1) {
            return false;
        }

        if (video != null && video.size() > 0) {
            for (SelfVideoInfo videoInfo : video) {
                if (SysLogChecker.checkCondition(videoInfo.condition, null, null, null)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps the videos whose condition passes, narrows them to the highest priority, then picks at
     * random; priorities 2, 5, 5 give each 5 a one-in-two chance. Returns null if no condition
     * passes.
     */
    public SelfVideoInfo getRandomVideo() {
        List<SelfVideoInfo> tmpList = new ArrayList<SelfVideoInfo>();

        if (video != null && video.size() > 0) {
            for (SelfVideoInfo videoInfo : video) {
                if (SysLogChecker.checkCondition(videoInfo.condition, null, null, null)) {
                    tmpList.add(videoInfo);
                }
            }
        }

        int maxPriority = -1;
        for(int i=0; i<tmpList.size();i++) {
            if(tmpList.get(i).priority > maxPriority) {
                maxPriority = tmpList.get(i).priority;
            }
        }

        // The index advances only when an item is kept, because remove shifts the later items down
        // into the current slot.
        for(int i=0; i<tmpList.size();) {
            if(tmpList.get(i).priority == maxPriority) {
                i++;
            }else {
                tmpList.remove(i);
            }
        }

        if (tmpList != null && tmpList.size() > 0) {
            Random random = new Random();
            int index = random.nextInt(tmpList.size());
            return tmpList.get(index);
        }

        return null;
    }

    /**
     * Exact, case-sensitive match on imgtype with no cache check; it iterates img directly, so img
     * must not be null.
     */
    public boolean hasImageByType(String type) {
        for (SelfImageInfo imageInfo : img) {
            if (type.equals(imageInfo.imgtype)) {
                return true;
            }
        }
        return false;
    }

    // 是否有存在的广告图片
    public boolean hasImageExists(String type) {
        for (SelfImageInfo imageInfo : img) {
            if (type.equals(imageInfo.imgtype)) {
                // Built the same way as in cacheImage, so this lookup matches the key that the
                // download stored.
                String url = GdprConfig.buildUrl(GdprConfig.imgBaseUrl, imageInfo.imgurl);
                if (ImgLoader.getInstance().exists(url)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same cache test as above, but for an image of any type.
     */
    public boolean hasImageExists() {

        for (SelfImageInfo imageInfo : img) {
            String url = GdprConfig.buildUrl(GdprConfig.imgBaseUrl, imageInfo.imgurl);
            if (ImgLoader.getInstance().exists(url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only images of this type that are already cached are candidates, so this returns null until
     * a download has finished.
     */
    public SelfImageInfo getRandomImageByType(String type) {
        List<SelfImageInfo> tmpList = new ArrayList<SelfImageInfo>();

        if (img != null && img.size() > 0) {
            for (SelfImageInfo imageInfo : img) {
                if (type.equals(imageInfo.imgtype)) {
                    String url = GdprConfig.buildUrl(GdprConfig.imgBaseUrl, imageInfo.imgurl);
                    if (ImgLoader.getInstance().exists(url)) {
                        tmpList.add(imageInfo);
                    }
                }
            }
        }

        if (tmpList != null && tmpList.size() > 0) {
            Random random = new Random();
            int index = random.nextInt(tmpList.size());
            return tmpList.get(index);
        }
        return null;
    }

    public SelfImageInfo getRandomImage() {
        List<SelfImageInfo> tmpList = new ArrayList<SelfImageInfo>();

        if (img != null && img.size() > 0) {
            for (SelfImageInfo imageInfo : img) {
                String url = GdprConfig.buildUrl(GdprConfig.imgBaseUrl, imageInfo.imgurl);
                if (ImgLoader.getInstance().exists(url)) {
                    tmpList.add(imageInfo);
                }
            }

        }

        if (tmpList != null && tmpList.size() > 0) {
            Random random = new Random();
            int index = random.nextInt(tmpList.size());
            return tmpList.get(index);
        }
        return null;
    }

    /**
     * Gathers uncached "l" and "p" images separately and starts one random download for each list
     * per call; repeated calls fill the cache one image per type at a time. Other types are never
     * downloaded here.
     */
    public void cacheImage() {
        if (img != null && img.size() > 0) {
            ArrayList<SelfImageInfo> lImgList = new ArrayList<SelfImageInfo>();
            ArrayList<SelfImageInfo> pImgList = new ArrayList<SelfImageInfo>();
            for (SelfImageInfo imageInfo : img) {
                if ("l".equals(imageInfo.imgtype)) {
                    String url = GdprConfig.buildUrl(GdprConfig.imgBaseUrl, imageInfo.imgurl);
                    if (!ImgLoader.getInstance().exists(url)) {
                        lImgList.add(imageInfo);
                    }
                }
                if ("p".equals(imageInfo.imgtype)) {
                    String url = GdprConfig.buildUrl(GdprConfig.imgBaseUrl, imageInfo.imgurl);
                    if (!ImgLoader.getInstance().exists(url)) {
                        pImgList.add(imageInfo);
                    }
                }
            }
            if (lImgList.size() > 0) {
                int lIndex = LocalUtils.getRandomNumber(lImgList.size());
                String u = GdprConfig.buildUrl(GdprConfig.imgBaseUrl, lImgList.get(lIndex).imgurl);
                if(!ImgLoader.getInstance().exists(u)){
                    DLog.d("image download url=>" + u);
                    ImgLoader.getInstance().cacheImg(u);
                }
            }
            if (pImgList.size() > 0) {
                int pIndex = LocalUtils.getRandomNumber(pImgList.size());
                String u = GdprConfig.buildUrl(GdprConfig.imgBaseUrl, pImgList.get(pIndex).imgurl);
                if(!ImgLoader.getInstance().exists(u)){
                    DLog.d("image download url=>" + u);
                    ImgLoader.getInstance().cacheImg(u);
                }
            }
        }
    }

    @Override
    public String toString() {
        return "[name]=" + name + " [pkgname]=" + pkgname;
    }

    @Override
    protected Object clone() {
        Object object = null;
        try {
            object = super.clone();
        } catch (CloneNotSupportedException e) {
            // should never happen
            throw new IllegalStateException(e);
        }

        return object;
    }

}
