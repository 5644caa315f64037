// Stand-in for the Adjust SDK's log levels (see Adjust).
package com.adjust.sdk;

public enum LogLevel {
    /**
     * Only VERBOSE here; the real enum also has DEBUG, INFO, WARN, ERROR and more.
     */
    VERBOSE
}
