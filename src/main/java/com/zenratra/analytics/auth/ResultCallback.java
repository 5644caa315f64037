/*
 * Receives an asynchronous read's value, or an error code and message.
 */
package com.zenratra.analytics.auth;

public interface ResultCallback {

        void onSuccess(Object obj);
        void onFailure(int errorCode, String errorMessage);

}
