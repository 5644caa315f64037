/*
 * Refreshes the cached geolocation and the GDPR consent fields that depend on it. refreshGeo uses
 * the callback, the time since geo_last_update_time and the saved IP to decide whether to answer
 * at once or send a request. The response handler writes country, area code, IP and IP feature to
 * AppInitializer.cache and mirrors them into GdprConfig. It then adjusts the consent flags from
 * the returned EU flag and stamps the update time. The callback runs only on an early answer or a
 * parsed response, never on a network or parse failure.
 */
package com.zenratra.core.device;

import android.text.TextUtils;

import com.zenratra.core.plugin.AppInitializer;
import com.zenratra.core.plugin.CallbackListener;
import com.zenratra.core.plugin.GdprConfig;
import com.zenratra.utils.DLog;
import com.zenratra.utils.http.Callback;
import com.zenratra.utils.http.HttpUtils;
import com.zenratra.utils.http.Request;
import com.zenratra.utils.http.Response;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;

/**
 * Geo地理位置更新工具类。
 * 负责更新GDPR合规所需的用户地理位置信息。
 */
public class GeoUpdater {

    /**
     * 刷新Geo地理位置信息。
     * 有回调且距离上次更新未超过更新间隔时，若本地已保存IP地址则直接回调；
     * 否则请求服务器，保存国家、区号、IP和是否欧盟等信息并更新GDPR状态。
     *
     * @param callback 请求结果回调，仅在成功时回调，可为null
     */
    public static void refreshGeo(final CallbackListener callback) {
        long lastTime = AppInitializer.cache.getLong("geo_last_update_time");
        // The response handler stores geo_last_update_time in milliseconds, so diff is whole
        // seconds: two times 90061000 ms apart give 90061.
        long now = System.currentTimeMillis();
        //统一为秒单位
        long diff = (now - lastTime) / 1000;
        // geoInterval is compared with diff as seconds; a value of 0 or less keeps the one-week
        // default.
        long interval = 604800L; //默认一周
        if (GdprConfig.geoInterval > 0) {
            interval = GdprConfig.geoInterval;
        }

        if (DLog.isDebug()) {
            DLog.d("geo update time==>" + GdprConfig.geoInterval + ",diff==>" + interval);
        }

        boolean refresh = false;
        // A null callback always forces a request, whatever the elapsed time.
        if (callback == null) {
            refresh = true;
        } else {
            // Inside the interval a saved IP answers at once; without one the geo is requested.
            if (diff > interval) {
                refresh = true;
            } else if (!TextUtils.isEmpty(GdprConfig.ipAddress)) {
                callback.onCall();
            } else {
                refresh = true;
            }
        }

        if (refresh) {
            HttpUtils.get(GdprConfig.buildGeoUrl(), new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    // On failure nothing is cached and the callback is not called.
                    DLog.e("geo update onFailure", e);
                }

                @Override
                public void onResponse(Response response) {
                    try {
                        biz.Geo.Response geo = biz.Geo.Response.parseFrom(response.responseContent);
                        String cty = geo.getCty();
                        AppInitializer.cache.putString("geo_cty", cty);
                        String areaCode = geo.getCode();
                        AppInitializer.cache.putString("geo_areacode", areaCode);
                        String ip = geo.getIP();
                        AppInitializer.cache.putString("ip", ip);
                        String ipFeature = geo.getIpfeature();
                        AppInitializer.cache.putString("ipfeature", ipFeature);
                        GdprConfig.deviceId = DeviceIdProvider.getDeviceId();
                        // ipAddress is what the interval check reads, so after a success the next
                        // call within the interval answers without a request.
                        GdprConfig.ipAddress = AppInitializer.cache.getString("ip");
                        GdprConfig.ipFeature = AppInitializer.cache.getString("ipfeature");
                        GdprConfig.country = cty;
                        GdprConfig.geoCode = areaCode;

                        int isEu = geo.getIsEu();
                        // With gdprRequired, a change from isEu 0 to an EU answer resets both
                        // consent flags, and a non-EU answer grants them; any other combination
                        // leaves them unchanged. Of these GDPR values only is_eu is written to the
                        // cache here.
                        if (GdprConfig.gdprRequired) {
                            if (isEu == 1 && GdprConfig.isEu == 0) {
                                GdprConfig.agreePolicy = false;
                                GdprConfig.confirmedGdpr = false;
                            } else if (isEu == 0) {
                                GdprConfig.agreePolicy = true;
                                GdprConfig.confirmedGdpr = true;
                            }
                        }
                        // The old isEu must still be in place for the comparison above, which is
                        // why it is overwritten only now.
                        GdprConfig.isEu = isEu;
                        AppInitializer.cache.putInt("is_eu", GdprConfig.isEu);

                        //更新最近更新时间
                        AppInitializer.cache.putLong("geo_last_update_time", System.currentTimeMillis());

                        if (callback != null) {
                            callback.onCall();
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // A body that is not a valid message leaves the cache, the timestamp and
                        // the callback untouched, so the next call tries again.
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
