// Stand-in for the Aliyun log client's credentials: the access key pair (and optional security
// token) that LOGClient signs its requests with.
package com.aliyun.sls.android.sdk.core.auth;

public class StsTokenCredentialProvider {
    public final String accessKeyId;
    public final String secretKeyId;
    public final String securityToken;

    public StsTokenCredentialProvider(String accessKeyId, String secretKeyId, String securityToken) {
        this.accessKeyId = accessKeyId;
        this.secretKeyId = secretKeyId;
        this.securityToken = securityToken;
    }
}
