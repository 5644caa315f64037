/*
 * Single callback that carries the EU flag as an int rather than as a boolean.
 */
package com.zenratra.core.plugin;

/**
 * Geo 刷新后通知是否欧盟用户（1 欧盟，0 非欧盟）。
 */
public interface ConsentStatusListener {
    void onEuStatus(int isEu);
}
