// Stand-in for the Aliyun log client's result of a post (see LOGClient): the HTTP status.
package com.aliyun.sls.android.sdk.result;

public class PostLogResult {
    public final int statusCode;

    public PostLogResult(int statusCode) {
        this.statusCode = statusCode;
    }
}
