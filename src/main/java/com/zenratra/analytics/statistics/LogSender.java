/*
 * Singleton that posts tracking log groups to the log service and falls back to a local cache
 * whenever it cannot post. sendLog wraps one Log in a LogGroup. If no client exists yet, the group
 * is cached and initClient starts building a client, first from a credential kept in CacheStore
 * and otherwise through an HTTP token request whose callback calls initWithToken. initWithToken
 * builds the LOGClient, stores the credential and creates the LogCacheManager that later resends
 * cached groups. The initializing and requestingToken flags stop a build or a token request from
 * starting again while one is under way. Failed posts are cached unless the error concerns request
 * time, and an unauthorized error starts a new token request.
 */
package com.zenratra.analytics.statistics;

import android.text.TextUtils;

import biz.Token;

import com.aliyun.sls.android.sdk.ClientConfiguration;
import com.aliyun.sls.android.sdk.LOGClient;
import com.aliyun.sls.android.sdk.LogEntity;
import com.aliyun.sls.android.sdk.LogException;
import com.aliyun.sls.android.sdk.SLSDatabaseManager;
import com.aliyun.sls.android.sdk.SLSLog;
import com.aliyun.sls.android.sdk.core.auth.StsTokenCredentialProvider;
import com.aliyun.sls.android.sdk.core.callback.CompletedCallback;
import com.aliyun.sls.android.sdk.model.Log;
import com.aliyun.sls.android.sdk.model.LogGroup;
import com.aliyun.sls.android.sdk.request.PostLogRequest;
import com.aliyun.sls.android.sdk.result.PostLogResult;
import com.zenratra.analytics.info.StsCredential;
import com.zenratra.analytics.usage.CacheStore;
import com.zenratra.analytics.usage.Md5Util;
import com.zenratra.core.plugin.AppConfigManager;
import com.zenratra.core.plugin.AppInitializer;
import com.zenratra.core.plugin.GdprConfig;
import com.zenratra.utils.AppUtils;
import com.zenratra.utils.DLog;
import com.zenratra.utils.http.Callback;
import com.zenratra.utils.http.HttpUtils;
import com.zenratra.utils.http.Request;
import com.zenratra.utils.http.Response;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class LogSender {
    /**
     * Null until initWithToken builds a client, and reset to null when a token response cannot be
     * used; sendToAliyun treats null as not ready and caches instead.
     */
    private LOGClient client = null;

    /**
     * topic and source go into every LogGroup, and sendToAliyun refuses to post while either one
     * is empty.
     */
    private String topic = "appstats";
    private String source = "android";

    /**
     * Default project, replaced in the constructor by the "LOG_PROJECT" metadata value when that
     * value is non-empty.
     */
    private String project = "stats-loghub";
    private String endpoint = "ap-southeast-1.log.aliyuncs.com";
    /**
     * True only on test devices; in debug builds it also prints the full JSON of every group sent.
     */
    private boolean logEnabled = false;
    /**
     * Set when initClient starts a build and cleared when initWithToken finishes or when any
     * failure path gives up, so repeated sends during a build do not start another one.
     */
    private boolean initializing = false;
    /**
     * Created once by the first successful initWithToken and kept across client rebuilds.
     */
    private LogCacheManager cacheManager;

    /**
     * The holder creates the instance on the first getInstance call, and the JVM's class
     * initialization makes that creation happen only once.
     */
    static class SingletonHolder {
        static LogSender INSTANCE = new LogSender();
    }

    public static LogSender getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private LogSender() {
        // The constructor runs on the first getInstance call and reads both the metadata and the
        // test-device flag through AppInitializer.application.
        String project = AppUtils.getMetaDataInApp(AppInitializer.application, "LOG_PROJECT");
        if (!TextUtils.isEmpty(project)) {
            this.project = project;
        }

        utcZone = TimeZone.getTimeZone("UTC");
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormat.setTimeZone(utcZone);

        logEnabled = AppConfigManager.getInstance().isTestDevice(AppInitializer.application);
    }

    private void initClient() {
        if (initializing) return;

        // With a client already built, nothing happens.
        if (client == null) {
            initializing = true;
            if (DLog.isDebug())
                DLog.d("Statistics LogApiClient start init");
            try {
                // A cached value of another type throws ClassCastException, which the catch below
                // logs before clearing initializing.
                StsCredential sts = (StsCredential) CacheStore.get("LOG_TOKEN");
                initWithToken(sts);
            } catch (Exception e) {
                DLog.e("Statistics LogApiClient [init]" + e.getLocalizedMessage());
                initializing = false;
            }
        }
    }

    long lastTokenRequestTime = 0;
    /**
     * Set just before the HTTP post and cleared in both callbacks, so overlapping calls, for
     * example from several unauthorized failures, return early instead of sending duplicate
     * requests.
     */
    boolean requestingToken = false;

    private synchronized void requestToken() {
        if (requestingToken) return;

        if (DLog.isDebug())
            DLog.d("Statistics LogApiClient [getToken]");
        lastTokenRequestTime = System.currentTimeMillis();

        String appKey = getAppKey();
        // With no app key no request is made, and initializing is cleared so that a later send can
        // try again.
        if (TextUtils.isEmpty(appKey)) {
            if (DLog.isDebug())
                DLog.d("Statistics LogApiClient appkey is null!");
            initializing = false;
            return;
        }

        String nonce = UUID.randomUUID().toString();
        // The timestamp is in seconds, so 1500 ms gives "1".
        String ts = String.valueOf(System.currentTimeMillis() / 1000);
        String key = nonce + "&" + ts + "&" + appKey;
        // The signature is the MD5 of nonce, timestamp and app key joined by "&"; for example,
        // nonce "n", ts "1" and key "k" are hashed as "n&1&k".
        String sn = Md5Util.md5(key);

        Map<String, String> headers = new HashMap<>();
        headers.put("x-auth-nonce", nonce);
        headers.put("x-auth-ts", ts);
        headers.put("x-auth-sn", sn);
        // Set only after the early returns above, so a missing app key never leaves the flag
        // stuck.
        requestingToken = true;
        String url = "https://cert.analytics.example/getcert_v2?appkey=" + appKey;
        // Posted with an empty body; the app key travels in the query string.
        HttpUtils.post(url, headers, "", new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                DLog.e("Statistics LogApiClient [getToken] Failed, " + e.getLocalizedMessage());
                initializing = false;
                requestingToken = false;
            }

            @Override
            public void onResponse(final Response response) {
                // Cleared before parsing so that a bad response still allows a new request later.
                requestingToken = false;
                try {
                    Token.ResponseV2 resp = Token.ResponseV2.parseFrom(response.responseContent);
                    // An empty key id would only start the next request, so it counts as a bad
                    // response.
                    if (TextUtils.isEmpty(resp.getID())) throw new Exception("empty key id");
                    // Only the key id and secret are filled in; no security token is set on this
                    // credential.
                    StsCredential sts = new StsCredential();
                    sts.setAccessKeyId(resp.getID());
                    sts.setSecretKeyId(resp.getSecret());
                    if (DLog.isDebug())
                        DLog.d("Statistics LogApiClient [getToken] response received, " + response.responseContent.length + " bytes");
                    // Any exception from initWithToken here lands in the catch below.
                    initWithToken(sts);
                } catch (Exception e) {
                    DLog.e("Statistics LogApiClient [getToken] error, " + e.getLocalizedMessage());
                    // Clearing the client makes the next send cache its group and start
                    // initialization again.
                    client = null;
                    initializing = false;
                }
            }
        });
    }

    private String getAppKey() {
        // The app key is read from metadata only while the shared GdprConfig value is empty, and
        // then kept there.
        if(TextUtils.isEmpty(GdprConfig.appKey)){
            GdprConfig.appKey = AppUtils.getMetaDataInApp(AppInitializer.application, "APP_KEY");
        }
        return GdprConfig.appKey;
    }


    TimeZone utcZone;
    SimpleDateFormat dateFormat;

    private void initWithToken(StsCredential sts) throws Exception {
        // Nothing cached yet leads to a token request; initializing stays true until that
        // request's callbacks or initWithToken clear it.
        if (sts == null || TextUtils.isEmpty(sts.getAccessKeyId())) {
            if (DLog.isDebug())
                DLog.d("Statistics LogApiClient local has't token, start request a token");
            requestToken();
            return;
        }
        String accessKeyId = sts.getAccessKeyId();
        String secretKeyId = sts.getSecretKeyId();
        String securityToken = sts.getSecurityToken();


        // A credential with an id but no secret only logs, and any existing client stays in place.
        if (!TextUtils.isEmpty(accessKeyId) && !TextUtils.isEmpty(secretKeyId)) {
            // Stored so a later initClient can reuse the credential without another token request.
            CacheStore.put("LOG_TOKEN", sts);
            ClientConfiguration conf = new ClientConfiguration();
            conf.setConnectionTimeout(15 * 1000); // 连接超时
            conf.setSocketTimeout(15 * 1000); // socket超时
            conf.setMaxConcurrentRequest(5); // 最大并发请求数
            conf.setMaxErrorRetry(2); // 失败后最大重试次数
            // SDK-side caching is off; failed groups are cached by saveToCache and resent by
            // LogCacheManager instead.
            conf.setCachable(false);
            conf.setConnectType(ClientConfiguration.NetworkPolicy.WWAN_OR_WIFI);
            if (DLog.isDebug())
                SLSLog.enableLog(); // log打印在控制台
            else
                SLSLog.disableLog();

            StsTokenCredentialProvider credentialProvider = new StsTokenCredentialProvider(accessKeyId, secretKeyId, securityToken);
            // The new client replaces any earlier one; the endpoint is fixed and matches the one
            // saveToCache records.
            client = new LOGClient(AppInitializer.application, endpoint, credentialProvider, conf);
            // The cache manager and its timer are created only once. A later rebuild, such as after
            // an expired token, hands the new client to cacheManager.
            if (cacheManager == null) {
                cacheManager = new LogCacheManager(client);
                cacheManager.startTimer();
            } else {
                cacheManager.setClient(client);
            }

            if (DLog.isDebug())
                DLog.d("Statistics LogApiClient end init");
        } else {
            if (DLog.isDebug())
                DLog.d("Statistics LogApiClient initing failed, accessKeyId: " + accessKeyId + "; secretKeyId empty: " + TextUtils.isEmpty(secretKeyId) + "; securityToken empty: " + TextUtils.isEmpty(securityToken));
        }

        // Cleared on both branches, including the branch where the credential was incomplete.
        initializing = false;

    }


    /**
     * The token doubles as the log store name for the post and for any cached copy.
     */
    public void sendLog(String token , Log log) {
        LogGroup logGroup = new LogGroup(topic, source);
        logGroup.PutLog(log);
        sendToAliyun(logGroup, token);
    }

    private void sendToAliyun(final LogGroup logGroup, final String logStoreName) {
        // Caching first means events sent before the client is ready reach the service later
        // through LogCacheManager rather than being lost.
        if (client == null || TextUtils.isEmpty(topic) || TextUtils.isEmpty(source)) {
            if (DLog.isDebug())
                DLog.d("Statistics LogApiClient not initing");
            saveToCache(logGroup, logStoreName);
            initClient();
            return;
        }

        if (logEnabled && DLog.isDebug())
            DLog.d("Statistics LogApiClient sendToAli jsonContent => " + logGroup.LogGroupToJsonString() + "\nlogStoreName=" + logStoreName);

        PostLogRequest request = new PostLogRequest(project, logStoreName, logGroup);

        try {
            client.asyncPostLog(request, new CompletedCallback<PostLogRequest, PostLogResult>() {
                @Override
                public void onFailure(PostLogRequest request, LogException exception) {
                    onSendFailure(request, exception);
                }

                @Override
                public void onSuccess(PostLogRequest request, PostLogResult result) {
                    onSendSuccess(request, result);
                }

                public void onSendSuccess(PostLogRequest request, PostLogResult result) {
                    if (DLog.isDebug())
                        DLog.d("Statistics LogApiClient sendToAli onSuccess => " + logStoreName);
                }

                public void onSendFailure(PostLogRequest request, LogException exception) {
                    if (DLog.isDebug())
                        DLog.d("Statistics LogApiClient sendToAli onFailure => " + logStoreName
                                + "\nResponseCode: " + exception.responseCode
                                + "\nErrorCode: " + exception.getErrorCode());

                    // Request-time errors drop the group, and every other error code caches it.
                    // The comparison is done in lower case, so "RequestTimeExpired" becomes
                    // "requesttimeexpired" and the group is not cached.
                    if (!"requesttimeexpired".equals(exception.getErrorCode().toLowerCase()) && !"requesttimetooskewed".equals(exception.getErrorCode().toLowerCase())) {
                        saveToCache(logGroup, logStoreName);
                    }

                    // An unauthorized group has already been cached above; the current client
                    // stays in use until initWithToken builds a new one and passes it to
                    // cacheManager.
                    if ("unauthorized".equals(exception.getErrorCode().toLowerCase())) {
                        requestToken();
                    }
                }
            });
        } catch (Exception e) {
            DLog.e("Statistics LogApiClient send Exception: " + e.getLocalizedMessage()
                    + "\n" + e.getMessage());
            // An exception thrown while handing the request to the SDK also caches the group.
            saveToCache(logGroup, logStoreName);
        }
    }

    private void saveToCache(final LogGroup logGroup, final String logStoreName) {
        try {
            LogEntity logEntity = new LogEntity();
            // The endpoint is recorded because LogCacheManager resends only records whose endpoint
            // matches the current client's.
            logEntity.setEndPoint(endpoint);
            logEntity.setJsonString(logGroup.LogGroupToJsonString());
            logEntity.setStore(logStoreName);
            logEntity.setProject(project);
            logEntity.setTimestamp(System.currentTimeMillis());
            // If the insert fails, the error is only logged and the group is lost.
            SLSDatabaseManager.getInstance().insertRecordIntoDB(logEntity);
        } catch (Exception e) {
            DLog.e(e);
        }
    }
}
