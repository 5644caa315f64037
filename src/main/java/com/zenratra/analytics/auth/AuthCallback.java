/*
 * Two-outcome callback; a cancelled flow arrives through onFailure rather than through its own
 * method.
 */
package com.zenratra.analytics.auth;

/**
 * Result of a sign-up or sign-in; the failure text is the error message, or "cancel".
 */
public interface AuthCallback {

        void onSuccess();
        void onFailure(String errorMessage);

}
