/*
 * Mutable ad description shared by the config, the adapters and the listeners. The three time
 * fields stay zero until AdManager's listener stamps them.
 */
package com.lanvavia.battleoflegion.ads.model;

/**
 * One configured ad: network name, ad type, ad id ("network_id"), the page it shows on and its
 * load times in ms.
 */
public class AdBase {
    public String name;
    public String type;
    public String adId;
    public String page;
    public long adStartLoadTime;
    public long adLoadedTime;
    public long lastLoadFailedTime;
}
