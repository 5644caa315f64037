// Stand-in for the Aliyun log client's result of a stored group's post (see LOGClient): the HTTP
// status.
package com.aliyun.sls.android.sdk.result;

public class PostCachedLogResult {
    public final int statusCode;

    public PostCachedLogResult(int statusCode) {
        this.statusCode = statusCode;
    }
}
