/*
 * Parses the cloud config string into the network keys and two lookups: ads grouped by type for
 * AdManager, and ads keyed by network unit id for network callbacks. Both SparseArrays are built
 * new and assigned only after the whole ads array parses, so a malformed config keeps the previous
 * lookups, though the adnet keys may already have been replaced.
 */
package com.lanvavia.battleoflegion.nads.service;

import android.text.TextUtils;
import android.util.SparseArray;

import com.lanvavia.battleoflegion.ads.model.AdBase;
import com.lanvavia.battleoflegion.nads.ad.ironsource.IronSourceSDK;
import com.lanvavia.battleoflegion.nads.ad.vungle.VungleSDK;
import com.lanvavia.battleoflegion.nads.model.AdsData;
import com.zenratra.utils.DLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The ads of the cloud config ("cfg"): "ads" lists {name, type, adid}, "adnet" holds the networks'
 * app keys.
 */
public class AdConfigService {
    private static final AdConfigService instance = new AdConfigService();

    /**
     * Ads grouped per type, keyed by the type's hashCode.
     */
    public SparseArray<ArrayList<AdsData>> allAdDatas;
    /**
     * Keyed by the hashCode of name + instance or placement id + type, as the networks look them up.
     */
    public SparseArray<AdBase> adDatas_AdIds = new SparseArray<AdBase>();
    /**
     * An empty string when adnet lacks the key, since optString defaults to it; null only before
     * any config with adnet.
     */
    public String ironsourceAppKey;
    public String vungleAppId;

    public static AdConfigService getInstance() {
        return instance;
    }

    public void loadConfig(String cfg) {
        if (TextUtils.isEmpty(cfg)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(cfg);
            JSONObject adnet = json.optJSONObject("adnet");
            if (adnet != null) {
                ironsourceAppKey = adnet.optString("ironsrc");
                vungleAppId = adnet.optString("vungle");
            }
            JSONArray ads = json.optJSONArray("ads");
            SparseArray<ArrayList<AdsData>> all = new SparseArray<ArrayList<AdsData>>();
            SparseArray<AdBase> ids = new SparseArray<AdBase>();
            // A missing ads array gives empty lookups, which still replace the old ones.
            for (int i = 0; ads != null && i < ads.length(); i++) {
                JSONObject obj = ads.getJSONObject(i);
                AdsData ad = new AdsData();
                // Missing name, type or adid read as empty strings, so hashCode is never called on
                // null.
                ad.name = obj.optString("name");
                ad.type = obj.optString("type");
                ad.adId = obj.optString("adid");
                // Groups are keyed by type.hashCode, so anyone looking up a group must hash the
                // same type string.
                ArrayList<AdsData> list = all.get(ad.type.hashCode());
                if (list == null) {
                    list = new ArrayList<AdsData>();
                    all.put(ad.type.hashCode(), list);
                }
                list.add(ad);
                // An entry whose network gives no unit id stays in its type group but is left out
                // of the id lookup.
                String id = unitId(ad);
                if (!TextUtils.isEmpty(id)) {
                    // Example: name vungle, unit id P1 and type video join into vungleP1video, and
                    // its hashCode is the key; a later entry with the same key replaces the
                    // earlier one.
                    ids.put((ad.name + id + ad.type).hashCode(), ad);
                }
            }
            // Assigned only after every entry has parsed, so readers see either the old grouping
            // or the complete new one.
            allAdDatas = all;
            adDatas_AdIds = ids;
        } catch (Exception e) {
            DLog.e("ad config error", e);
        }
    }

    /**
     * The id each network looks its ads up by: Vungle's placement id, IronSource's instance id.
     */
    static String unitId(AdBase ad) {
        // Any name other than vungle, ironsrc included, goes through IronSource's parser.
        return "vungle".equals(ad.name) ? VungleSDK.extractPlacementId(ad.adId) : IronSourceSDK.parseInstanceId(ad.adId);
    }
}
