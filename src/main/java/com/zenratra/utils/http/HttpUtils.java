/*
 * Runs GET and POST requests on a shared cached thread pool and reports each outcome to an
 * optional callback on that worker thread. execute wraps the work, and call opens the connection,
 * applies headers and an optional UTF-8 body, checks the status, and reads the whole body into
 * memory. Non-2xx statuses are raised as IOException so they reach onFailure the same way network
 * errors do, and runtime exceptions are wrapped to match.
 */
package com.zenratra.utils.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Asynchronous HTTP over HttpURLConnection. A 2xx reply goes to onResponse with its body; any
 * other status or an I/O error goes to onFailure.
 */
public class HttpUtils {
    /**
     * Applies separately to connecting and to each read, 15 000 ms each.
     */
    private static final int TIMEOUT = 15 * 1000;
    /**
     * A cached pool starts a new thread whenever none is idle, so requests run at once and do not
     * wait behind one another.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void get(String url, Callback callback) {
        execute(new Request(url, "GET", null, null), callback);
    }

    public static void post(String url, Map<String, String> headers, String body, Callback callback) {
        execute(new Request(url, "POST", headers, body), callback);
    }

    private static void execute(final Request request, final Callback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                byte[] content;
                try {
                    content = call(request);
                } catch (IOException e) {
                    if (callback != null) {
                        callback.onFailure(request, e);
                    }
                    return;
                } catch (RuntimeException e) {
                    if (callback != null) {
                        callback.onFailure(request, new IOException(e));
                    }
                    return;
                }
                // Reached only after call returned normally; with a null callback the request
                // still runs and its result is dropped.
                if (callback != null) {
                    callback.onResponse(new Response(content));
                }
            }
        });
    }

    private static byte[] call(Request request) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(request.url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod(request.method);
            if (request.headers != null) {
                for (Map.Entry<String, String> h : request.headers.entrySet()) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            if (request.body != null) {
                // doOutput must be set before the output stream is requested; a request with a
                // null body sends no body.
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(request.body.getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            // For example, a 404 fails with "HTTP 404 for <url>" and is never read as a body,
            // while a 204 passes and returns an empty array.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + request.url);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Reads in 8 KB chunks until end of stream, so the whole body is held in memory.
            while ((n = in.read(buf)) != -1) {
                bytes.write(buf, 0, n);
            }
            in.close();
            return bytes.toByteArray();
        } finally {
            // The connection is released on success and on every failure path.
            conn.disconnect();
        }
    }
}
