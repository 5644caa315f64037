package com.lanvavia.battleoflegion.nads.model;

import com.lanvavia.battleoflegion.ads.model.AdBase;

/**
 * An ad entry of the cloud config.
 */
public class AdsData extends AdBase {
}
