/*
 * Reports the user's choice on the privacy prompt through one of two calls.
 */
package com.zenratra.core.plugin;

/**
 * GDPR 隐私协议结果回调。
 */
public interface ConsentAgreement {
    void agree();

    void disagree();
}
