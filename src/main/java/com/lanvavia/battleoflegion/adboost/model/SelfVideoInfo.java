/*
 * Serializable video entry of a self ad, filled from the video array by SDKAgent.parse; a missing
 * priority reads as 0.
 */
package com.lanvavia.battleoflegion.adboost.model;

import java.io.Serializable;

/**
 * condition is a SysLogChecker expression; the highest priority wins.
 */
public class SelfVideoInfo implements Serializable {
    public String condition;
    public int priority;
}
