/*
 * Plain record pairing a condition expression with an integer priority.
 */
package com.zenratra.core.plugin;

/**
 * 云端配置 ctrl 中的一条广告控制条件及其优先级。
 */
public class AdCondition {
    public String expression;
    public int priority;
}
