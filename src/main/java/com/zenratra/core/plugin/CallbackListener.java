/*
 * Notification with no arguments, used when an asynchronous step has finished.
 */
package com.zenratra.core.plugin;

/**
 * 通用回调：初始化、Geo 刷新和云端配置加载完成时调用。
 */
public interface CallbackListener {
    void onCall();
}
