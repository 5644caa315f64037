package com.zenratra.utils.http;

import java.io.IOException;

/**
 * Result of an HttpUtils request, called on the request's background thread.
 */
public interface Callback {

    void onFailure(Request request, IOException e);

    void onResponse(Response response);
}
