/*
 * Holds three credential strings and is Serializable, so it can be stored and read back as a
 * whole. The fixed serialVersionUID keeps a stored copy readable when the class is rebuilt.
 * Nothing in this class sets securityToken, so that value is filled only from outside its setters.
 */
package com.zenratra.analytics.info;

import java.io.Serializable;

/**
 * The log service's access key pair from the certificate host, kept in CacheStore as "LOG_TOKEN".
 */
public class StsCredential implements Serializable {
    private static final long serialVersionUID = 1L;

    private String accessKeyId;
    private String secretKeyId;
    private String securityToken;

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public String getSecretKeyId() {
        return secretKeyId;
    }

    public void setSecretKeyId(String secretKeyId) {
        this.secretKeyId = secretKeyId;
    }

    public String getSecurityToken() {
        return securityToken;
    }
}
