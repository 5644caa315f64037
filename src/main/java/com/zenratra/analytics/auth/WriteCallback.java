/*
 * Success or failure of a database write, with no detail given on failure.
 */
package com.zenratra.analytics.auth;

/**
 * Result of a realtime database write.
 */
public interface WriteCallback {

        void onSuccess();
        void onFailure();

}
