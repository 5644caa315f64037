// Stand-in for the Aliyun log client's error: the service's error code and HTTP status, or
// "NetworkError" with status 0 when no answer came.
package com.aliyun.sls.android.sdk;

public class LogException extends Exception {
    public int responseCode;
    private final String errorCode;

    /**
     * Takes no request id, which the real exception also carries.
     */
    public LogException(String errorCode, String message, int responseCode) {
        super(message);
        this.errorCode = errorCode;
        this.responseCode = responseCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
