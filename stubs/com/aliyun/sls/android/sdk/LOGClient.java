// Stand-in for the Aliyun log service client: posts log groups as JSON over https to
// https://<project>.<endpoint>/logstores/<store>, signed with the access key pair, on its own
// threads; the service's answer (or a network failure) reaches the callback.
package com.aliyun.sls.android.sdk;

import android.content.Context;

import com.aliyun.sls.android.sdk.core.auth.StsTokenCredentialProvider;
import com.aliyun.sls.android.sdk.core.callback.CompletedCallback;
import com.aliyun.sls.android.sdk.request.PostCachedLogRequest;
import com.aliyun.sls.android.sdk.request.PostLogRequest;
import com.aliyun.sls.android.sdk.result.PostCachedLogResult;
import com.aliyun.sls.android.sdk.result.PostLogResult;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class LOGClient {
    private final String endpoint;
    private final StsTokenCredentialProvider credentials;
    private final ClientConfiguration conf;
    private final ExecutorService executor;

    public LOGClient(Context context, String endpoint, StsTokenCredentialProvider credentials, ClientConfiguration conf) {
        this.endpoint = endpoint;
        this.credentials = credentials;
        this.conf = conf;
        this.executor = Executors.newFixedThreadPool(conf.maxConcurrentRequest);
    }

    public String GetEndPoint() {
        return endpoint;
    }

    public void asyncPostLog(final PostLogRequest request, final CompletedCallback<PostLogRequest, PostLogResult> callback) {
        final String json = request.logGroup.LogGroupToJsonString();
        executor.execute(new Runnable() {
            public void run() {
                try {
                    callback.onSuccess(request, new PostLogResult(post(request.project, request.logStoreName, json)));
                } catch (LogException e) {
                    // Here a failure only reaches the callback. With cachable set, the real client
                    // also keeps the failed logs in its database to send again later; this stub
                    // ignores the context it would use for that.
                    callback.onFailure(request, e);
                }
            }
        });
    }

    public void asyncPostCachedLog(final PostCachedLogRequest request, final CompletedCallback<PostCachedLogRequest, PostCachedLogResult> callback) {
        executor.execute(new Runnable() {
            public void run() {
                try {
                    callback.onSuccess(request, new PostCachedLogResult(post(request.project, request.logStoreName, request.jsonString)));
                } catch (LogException e) {
                    callback.onFailure(request, e);
                }
            }
        });
    }

    /** Network failures are tried again up to maxErrorRetry times; an answer of the service is not. */
    private int post(String project, String store, String json) throws LogException {
        IOException last = null;
        for (int i = 0; i <= conf.maxErrorRetry; i++) {
            try {
                byte[] body = json.getBytes("UTF-8");
                HttpURLConnection c = (HttpURLConnection) new URL("https://" + project + "." + endpoint + "/logstores/" + store).openConnection();
                c.setConnectTimeout(conf.connectionTimeout);
                c.setReadTimeout(conf.socketTimeout);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.setRequestProperty("x-log-keyid", credentials.accessKeyId);
                // The real service is posted to at /logstores/<store>/shards/lb. It expects an
                // HMAC-SHA1 signature over a canonical request string, sent base64 in an
                // Authorization header as "LOG keyid:signature". This stub signs only the body
                // with HMAC-SHA256 and sends it in hex in x-log-keyid and x-log-signature.
                c.setRequestProperty("x-log-signature", sign(body));
                if (credentials.securityToken != null) {
                    c.setRequestProperty("x-log-securitytoken", credentials.securityToken);
                }
                OutputStream out = c.getOutputStream();
                out.write(body);
                out.close();
                int status = c.getResponseCode();
                if (status == 200) {
                    return status;
                }
                String errorCode = "Unknown";
                String message = "";
                InputStream err = c.getErrorStream();
                if (err != null) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] b = new byte[4096];
                    for (int n; (n = err.read(b)) > 0; ) buf.write(b, 0, n);
                    try {
                        JSONObject o = new JSONObject(buf.toString("UTF-8"));
                        errorCode = o.optString("errorCode", errorCode);
                        message = o.optString("errorMessage");
                    } catch (Exception notJson) {
                        message = buf.toString("UTF-8");
                    }
                }
                throw new LogException(errorCode, message, status);
            } catch (IOException e) {
                last = e;
            }
        }
        throw new LogException("NetworkError", String.valueOf(last), 0);
    }

    /** Hex HMAC-SHA256 of the body under the secret key. */
    private String sign(byte[] body) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(credentials.secretKeyId.getBytes("UTF-8"), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(body)) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
