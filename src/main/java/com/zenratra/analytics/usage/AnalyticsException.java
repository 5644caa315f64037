/*
 * Checked exception for analytics failures, carrying a message and, optionally, the underlying
 * cause.
 */
package com.zenratra.analytics.usage;

public class AnalyticsException extends Exception{


    public AnalyticsException(String message) {
        super(message);
    }


    public AnalyticsException(String message, Throwable cause) {
        super(message, cause);
    }
}
