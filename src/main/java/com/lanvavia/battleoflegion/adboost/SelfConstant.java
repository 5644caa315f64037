/*
 * Global switches and statistics tokens shared by the push, self-ad and task code. pushEnable is
 * static and mutable, so changing it affects every later check in the process.
 */
package com.lanvavia.battleoflegion.adboost;

/**
 * Switches and names of the self-promotion part: pushes, self ads and reward tasks.
 */
public class SelfConstant {
    /**
     * Pushes are shown only while this is on.
     */
    public static boolean pushEnable = true;

    /**
     * The statistics tokens (log stores) of push and self-ad events.
     */
    public static final String PUSH_EVENT_TOKEN = "adboost_push";
    public static final String EVENT_TOKEN = "adboost";
}
