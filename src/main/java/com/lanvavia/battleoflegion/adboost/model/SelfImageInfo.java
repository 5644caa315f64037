/*
 * Serializable image entry of a self ad, filled from each object of the campaign's img array by
 * SDKAgent.parse.
 */
package com.lanvavia.battleoflegion.adboost.model;

import java.io.Serializable;

/**
 * imgtype "l" (landscape) or "p" (portrait); imgurl is a path under GdprConfig.imgBaseUrl.
 */
public class SelfImageInfo implements Serializable {
    public String imgtype;
    public String imgurl;
}
