/*
 * Wraps the full body bytes of a successful 2xx reply.
 */
package com.zenratra.utils.http;

public class Response {
    public byte[] responseContent;

    public Response(byte[] responseContent) {
        this.responseContent = responseContent;
    }
}
