/*
 * One-method handler for the reply to a form post; data matters only when status is 200.
 */
package com.sollatro.app;

/**
 * Reply of a form post: the HTTP status and, for 200, the body.
 */
public interface ResponseCallback {
    void onResponse(int status, String data);
}
