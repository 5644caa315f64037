/*
 * Singleton wrapper around the Play Billing client that connects, caches product details, launches
 * purchases and finishes them. init builds one BillingClient with PurchasesUpdateHandler as its
 * purchase listener and calls connect. When setup succeeds, connect queries INAPP and SUBS details
 * into skuDetailsMap and, 3 seconds later, re-processes owned INAPP purchases. purchase needs
 * those cached details, so product id lists and listeners should be set before init. Purchase
 * results flow through PurchasesUpdateHandler into handlePurchase, which acknowledges and
 * optionally consumes, while consume results come back through ConsumeResponseHandler.
 */
package com.sdk.google.billing;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.sdk.google.billing.util.AdIdHelper;
import com.sdk.google.billing.util.Logger;
import com.sdk.google.billing.util.TaskScheduler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class BillingManager {

    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach it, and every setter returns it for chaining.
     */
    private static final BillingManager instance = new BillingManager();
    private BillingClient billingClient;
    private BillingClient.Builder billingClientBuilder;

    private Context appContext;
    private InitListener initListener;
    private PurchaseListener purchaseListener;
    private QueryListener queryListener;
    private ConsumeListener consumeListener;
    private RestoreListener restoreListener;
    private SkuListener skuListener;
    private PurchaseVerifier autoVerifier;

    /**
     * Product ids queried as INAPP. It stays empty until setInAppSkus gets a non-empty array, and
     * getSkuType also uses it to decide whether a purchase may be auto-consumed.
     */
    private List<String> inAppSkus = new ArrayList<>();
    /**
     * Product ids queried as SUBS; only a non-empty array passed to setSubsSkus replaces it.
     */
    private List<String> subsSkus = new ArrayList<>();
    /**
     * Details cached by sku id from both INAPP and SUBS queries. purchase launches only from this
     * map, and the first entry stored for an id is kept on later queries.
     */
    HashMap<String, SkuDetails> skuDetailsMap = new HashMap<>();
    /**
     * Reset to zero whenever billing setup finishes, whatever the result.
     */
    int setupAttempts = 0;
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private BillingManager() {
    }

    public static BillingManager getInstance() {
        return instance;
    }

    //初始化SDK
    //初始化成功之后需要进行查询商品列表，查询购买记录。

    /**
     * 初始化SDK
     */
    public BillingManager init(Context context) {
        logInfo("Sample Google Purchase SDK Version: " + BillingConfig.getVersion());
        // Runs only while no client exists, so later calls just log the version. When Play
        // services are unavailable the client stays null and a later init call tries again; set
        // the init listener first to receive onServiceDisconnected.
        if (billingClient == null) {
            // Keeps the application context rather than the passed one, so this long-lived
            // singleton does not hold on to an Activity.
            appContext = context.getApplicationContext();

            if (!AdIdHelper.isGooglePlayServicesAvailable(appContext)) {
                logError("警告:GooglePlay服务处于不可用状态，请检查");
                if (initListener != null) {
                    initListener.onServiceDisconnected();
                }
            } else {
                billingClientBuilder = BillingClient.newBuilder(appContext);
                billingClient = billingClientBuilder
                        .setListener(new PurchasesUpdateHandler())
                        .enablePendingPurchases()
                        .build();
                //连接BillingClient
                connect();
            }

        }

        return instance;
    }

    /**
     * 消耗商品回调接口
     */
    public BillingManager setConsumeListener(ConsumeListener listener) {
        this.consumeListener = listener;
        return instance;
    }

    /**
     * 设置购买回调接口
     *
     * @param listener 购买回调接口
     */
    public BillingManager setPurchaseListener(PurchaseListener listener) {
        this.purchaseListener = listener;
        return instance;
    }

    /**
     * 查询商品回调接口
     */
    public BillingManager setQueryListener(QueryListener listener) {
        this.queryListener = listener;
        return instance;
    }

    /**
     * 恢复购买回调接口
     */
    public BillingManager setRestoreListener(RestoreListener listener) {
        this.restoreListener = listener;
        return instance;
    }

    /**
     * 拥有商品回调接口
     */
    public BillingManager setSkuListener(SkuListener listener) {
        this.skuListener = listener;
        return instance;
    }

    /**
     * SDK初始化完成回调接口
     */
    public BillingManager setInitListener(InitListener listener) {
        this.initListener = listener;
        return instance;
    }

    /**
     * 设置附加验证器
     */
    public BillingManager setAutoVerifier(PurchaseVerifier autoVerifier) {
        this.autoVerifier = autoVerifier;
        return instance;
    }

    /**
     * 设置日志是否打印。
     *
     * @param enabled 是否打印
     */
    public BillingManager setLogEnabled(boolean enabled) {
        BillingConfig.setLogEnabled(enabled);
        return instance;
    }

    /**
     * 设置INAPP商品ID列表
     *
     * @param skus 商品
     */
    public BillingManager setInAppSkus(String[] skus) {
        // A null or empty array leaves the previous list. Arrays.asList gives a fixed-size list
        // backed by the caller's array, so later writes into that array change the configured ids.
        if (skus != null && skus.length > 0) {
            this.inAppSkus = Arrays.asList(skus);
        }
        return instance;
    }

    /**
     * 发起购买商品的请求
     */
    public void purchase(final Activity activity, String skuId, String obfuscatedAccountId, String obfuscatedProfileId) {
        // A null or empty id fails at once through onPurchaseFailed, without touching the client.
        if (TextUtils.isEmpty(skuId)) {
            if (purchaseListener != null) {
                purchaseListener.onPurchaseFailed("skuid is null!");
            }
            return;
        }
        //先直接检查map进行启动支付流程
        if (skuDetailsMap != null && !skuDetailsMap.isEmpty()) {
            SkuDetails details = skuDetailsMap.get(skuId);
            if (details == null) {
                if (purchaseListener != null) {
                    purchaseListener.onPurchaseFailed("This skuid was't seted when sdk init!");
                }
            } else {
                if (!BillingConfig.inAppType.equals(details.getType())) {
                    if (purchaseListener != null) {
                        purchaseListener.onPurchaseFailed("This skuid's type is not 'inapp'!");
                    }
                } else {
                    launchPurchaseFlow(activity, details, obfuscatedAccountId, obfuscatedProfileId);
                }
            }
            return;
        }
        //重新查询SKUDetail
        if (purchaseListener != null) {
            purchaseListener.onPurchaseFailed("SDK init fail or SDK is initing!");
        }
        queryInAppSkus();
    }

    /**
     * 消耗商品
     *
     * @param purchaseToken 购买成功时的purchaseToken
     */
    public void consume(String purchaseToken) {
        consumePurchase(purchaseToken, true);
    }

    /**
     * 设置是否自动消耗性商品进行消耗
     *
     * @param autoConsume true-是 false-否
     */
    public BillingManager setAutoConsume(boolean autoConsume) {
        BillingConfig.setAutoConsume(autoConsume);
        return instance;
    }

    /**
     * 设置SUBS商品ID列表
     */
    public BillingManager setSubsSkus(String[] skus) {
        if (skus != null && skus.length > 0) {
            this.subsSkus = Arrays.asList(skus);
        }
        return instance;
    }

    /**
     * 打开发起购销流程
     *
     * @param activity    启动全局
     * @param skuDetails  商品详情
     * @param accountId   帐号
     * @param profileId   用户编号
     */
    private void launchPurchaseFlow(final Activity activity,
                                    SkuDetails skuDetails,
                                    String accountId,
                                    String profileId) {
        // When the client is disconnected, a reconnect is started but the purchase is reported as
        // failed rather than queued, so the caller has to try again once connected.
        if (!isReady()) {
            logError("[purchase] error: BillingClient is null or is not ready, try connect again!");
            connect();
            if (purchaseListener != null) {
                purchaseListener.onPurchaseFailed("SDK unavailable, BillingClient is null or disconnected google play services!");
            }
            return;
        }
        logInfo("start [purchase] type: " + skuDetails.getType() + "  sku: " + skuDetails.getSku());
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                                                             .setSkuDetails(skuDetails);
        logInfo("start [purchase] obfuscatedAccountid: " + accountId);
        // Empty ids, or ids longer than 64 characters, are left out of the flow instead of failing
        // it; for example, a 65-character account id is dropped and the flow still launches.
        if (!TextUtils.isEmpty(accountId) && accountId.length() <= 64) {
            builder.setObfuscatedAccountId(accountId);
        }
        logInfo("start [purchase] obfuscatedProfileId: " + profileId);
        if (!TextUtils.isEmpty(profileId) && profileId.length() <= 64) {
            builder.setObfuscatedProfileId(profileId);
        }
        BillingFlowParams flowParams = builder.build();
        // The launch result is not examined here; the outcome arrives later in
        // PurchasesUpdateHandler.
        billingClient.launchBillingFlow(activity, flowParams);
    }

    /**
     * 处理购买流程的结果
     */
    private void handlePurchase(final Purchase purchase) {
        if (purchase == null) {
            logInfo("purchase is null");
            return;
        }
        logInfo(purchase.toString());
        // The acknowledgement response code is only logged. A purchase that is still
        // unacknowledged is acknowledged again the next time it passes through here, for example
        // via queryPurchases.
        if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        logInfo(purchase.getSku() + "_[acknowledgePurchase]: " + billingResult.getResponseCode());
                    }
                };

                billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);

        } else {
            logInfo("purchase is Acknowledged ");
        }

        // Auto-consume goes by the configured inAppSkus list, not by the purchase's own type, so
        // an id missing from that list is not auto-consumed. consume passes retry true, which
        // allows one delayed retry.
        if (BillingConfig.inAppType.equals(getSkuType(purchase.getSku())) && BillingConfig.isAutoConsume()) {
            consume(purchase.getPurchaseToken());
        }

    }

    /**
     * 清除消耗性商品，只支持INAPP
     */
    private void consumePurchase(String purchaseToken, boolean retry) {
        // The retry flag allows at most two attempts. A first call with true that finds the client
        // not ready reconnects and schedules one more attempt in 3 seconds with false; if that
        // attempt also finds it not ready, the listener gets onConsumeError with code 204.
        if (!isReady()) {
            logError("[consumeAsync] error: BillingClient is null or is not ready, try connect again!");
            connect();
            if (retry) {
                logError("[consumeAsync] error: BillingClient is null or is not ready, 3 seconds later will consume again!");
                retryConsume(purchaseToken);
            } else {
                if (consumeListener != null) {
                    consumeListener.onConsumeError(204, purchaseToken);
                }
            }
            return;
        }
        logInfo("[consumeAsync] purchaseToken: " + purchaseToken);
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                                   .setPurchaseToken(purchaseToken)
                                                   .build();
        // The handler carries the same flag, so a failed response to a first attempt is retried
        // once, and a failure on the second attempt is reported.
        billingClient.consumeAsync(consumeParams, new ConsumeResponseHandler(retry));
    }

    /**
     * 查询当前可上架商品
     */
    private void querySkuDetails(String skuType) {
        try {
            // Unlike the other not-ready paths, this one starts no reconnect; it only reports
            // onQueryEmpty.
            if (!isReady()) {
                logError(skuType + " [queryInventory] error: BillingClient is null or is not ready, try connect again!");
                if (queryListener != null) {
                    queryListener.onQueryEmpty();
                }
                return;
            }
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            // A type other than INAPP or SUBS leaves the builder without ids or type.
            if (skuType.equals(BillingClient.SkuType.INAPP)) {
                params.setSkusList(inAppSkus).setType(BillingClient.SkuType.INAPP);
            } else if (skuType.equals(BillingClient.SkuType.SUBS)) {
                params.setSkusList(subsSkus).setType(BillingClient.SkuType.SUBS);
            }
            // The listener is captured now, so a later setQueryListener does not affect responses
            // already requested.
            billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseHandler(queryListener, skuType));
        } catch (Exception e) {
            // Exceptions from building or sending the query are only printed, and no listener is
            // told.
            e.printStackTrace();
        }
    }

    /**
     * 消耗失败之后的推迟执行
     */
    private void retryConsume(final String purchaseToken) {
        logInfo("[consumeRetry] 3 seconds later try consume purchase again!");
        // consume is run again after 3000 ms through TaskScheduler with retry false, so it does
        // not schedule itself a second time.
        TaskScheduler.getInstance().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        consumePurchase(purchaseToken, false);                    }
                },
                3000L);
    }

    /**
     * 查询所有已购买商品
     *
     * @param skuType 商品类型
     */
    private List<Purchase> queryPurchases(String skuType) {
        logInfo("[queryPurchases] " + skuType);
        // Unlike the sku query, this path triggers a reconnect when the client is not ready. null
        // is returned both then and on any non-OK result.
        if (!isReady()) {
            logError("[queryPurchases] error: BillingClient is null or is not ready, try connect again!");
            connect();
            return null;
        }
        // A synchronous call that returns the purchases the Play Store reports as owned for this
        // type.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(skuType);
        if (purchasesResult == null || purchasesResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            return null;
        }
        List<Purchase> purchasesList = purchasesResult.getPurchasesList();
        if (purchasesList != null) {
            logInfo("[queryPurchases] size= " + purchasesList.size());
            // Each owned purchase goes through handlePurchase, so unacknowledged ones get
            // acknowledged and, with auto-consume on, configured INAPP ones get consumed; this
            // finishes purchases whose update was missed.
            for (Purchase purchas : purchasesList) {
                handlePurchase(purchas);
            }
        } else {
            logInfo("[queryPurchases] size is " + (purchasesList != null ? Integer.valueOf(purchasesList.size()) : null));
        }
        return purchasesList;
    }

    private void logInfo(String message) {
        Logger.info("SDK_Sample_Billing", message);
    }

    private void logError(String message) {
        Logger.error("SDK_Sample_Billing", message);
    }

    /**
     * 购买回调接口
     */
    public interface PurchaseListener {
        /**
         * 回传购买成功
         *
         * @param responseCode 结果
         * @param purchases    购买结果
         */
        void onPurchaseSuccess(int responseCode, Purchase purchases);

        /**
         * 处于Pending态，需要进行订单查询确认
         *
         * @param responseCode 结果
         * @param purchases    购买结果
         */
        void onPurchasePending(int responseCode, Purchase purchases);

        /**
         * 异常回调，考虑重新连接等
         */
        void onPurchaseError(int responseCode);

        /**
         * 失败
         */
        void onPurchaseFailed(String msg);

        /**
         * 取消
         */
        void onPurchaseCancel();
    }

    /**
     * 查询回调接口
     */
    public interface QueryListener {
        /**
         * 查询商品详情成功
         *
         * @param skuType 商品类型
         * @param result  信息
         */
        void onQuerySuccess(String skuType, List<SkuDetails> result);

        /**
         * BillingClient未就绪，无法查询商品详情
         */
        void onQueryEmpty();

        /**
         * 查询商品详情失败
         *
         * @param responseCode 失败原因
         * @param skuType      商品类型
         * @param result       商品详情
         */
        void onQueryError(int responseCode, String skuType, List<SkuDetails> result);
    }

    /**
     * 恢复购买回调接口
     */
    public interface RestoreListener {

    }

    /**
     * 拥有的商品回调接口
     */
    public interface SkuListener {

    }

    /**
     * 消耗品回调接口
     */
    public interface ConsumeListener {
        /**
         * 消耗成功
         */
        void onConsumeSuccess(String purchaseToken);

        void onConsumeError(int responseCode, String purchaseToken);

        /**
         * 消耗商品查询记录不存在
         */
        void onConsumeNotFound(String purchaseToken);
    }

    /**
     * 初始化回调接口
     */
    public interface InitListener {
        /**
         * SDK启动成功
         */
        void onInitSuccess();

        /**
         * SDK启动失败
         */
        void onInitError(int responseCode);

        /**
         * 断开
         */
        void onServiceDisconnected();
    }

    /**
     * Maps a consume result to the listener. OK gives onConsumeSuccess. On any failure it
     * reconnects if needed; then ITEM_NOT_OWNED gives onConsumeNotFound, other codes are retried
     * once when autoRetry is set, and otherwise they go to onConsumeError.
     */
    private class ConsumeResponseHandler implements ConsumeResponseListener {

        boolean autoRetry;

        public ConsumeResponseHandler(boolean autoRetry) {
            this.autoRetry = autoRetry;
        }

        @Override
        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
            // A missing listener is only logged; the result is still handled, so a retry can still
            // be scheduled.
            if (consumeListener == null) {
                logError("警告:接收到消耗商品回调，但消耗商品接口为Null，请设置消耗商品回调接口。eg:setOnConsumeFinishedListener()");
            }
            int responseCode = billingResult.getResponseCode();
            logInfo("[onConsumeResponse] responseCode: " + responseCode);
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                if (consumeListener != null) {
                    consumeListener.onConsumeSuccess(purchaseToken);
                }
            } else {
                // Reconnecting before retryConsume lets the delayed attempt find a ready client.
                if (!isReady()) {
                    connect();
                }
                if (responseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                    if (consumeListener != null) {
                        consumeListener.onConsumeNotFound(purchaseToken);
                    }
                } else if (responseCode != BillingClient.BillingResponseCode.ITEM_NOT_OWNED && autoRetry) {
                    retryConsume(purchaseToken);
                } else {
                    if (consumeListener != null) {
                        consumeListener.onConsumeError(responseCode, purchaseToken);
                    }
                }
            }
        }
    }

    /**
     * Receives the answer to one product-details query, records the returned items in
     * skuDetailsMap, then reports to the listener captured for that query.
     */
    private class SkuDetailsResponseHandler implements SkuDetailsResponseListener {

        private QueryListener listener;
        private String queryType;

        public SkuDetailsResponseHandler(QueryListener listener,
                                         String querySkuType) {
            this.listener = listener;
            this.queryType = querySkuType;
        }

        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            int responseCode = billingResult.getResponseCode();

            try {
                // The map is filled before the listener check, so purchase works even with no
                // query listener set. Existing entries are kept, so refreshed details for an id
                // already cached are ignored.
                if (skuDetailsMap == null) {
                    skuDetailsMap = new HashMap<>();
                }
                if (skuDetailsList != null) {
                    for (SkuDetails details : skuDetailsList) {
                        if (!skuDetailsMap.containsKey(details.getSku())) {
                            skuDetailsMap.put(details.getSku(), details);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (listener == null) {
                logError("警告:接收到查询商品回调，但查询商品接口为Null，请设置购买接口。eg:setOnQueryFinishedListener()");
                return;
            }
            //成功
            if (responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                listener.onQuerySuccess(queryType, skuDetailsList);
            } else {
                logInfo("[onQueryFail] responseCode: " + responseCode + "\n" + billingResult.getDebugMessage());
                listener.onQueryError(responseCode, queryType, skuDetailsList);
            }

        }
    }

    /**
     * Receives purchase results from the client built in init and turns each one into listener and
     * verifier callbacks.
     */
    private class PurchasesUpdateHandler implements PurchasesUpdatedListener {

        /**
         * 更新回调
         */
        @Override
        public void onPurchasesUpdated(BillingResult billingResult,
                                       List<Purchase> purchases) {
            // A missing listener is only logged; purchases are still acknowledged and possibly
            // consumed.
            if (purchaseListener == null) {
                logError("警告:接收到购买回调，但购买商品接口为Null，请设置购买接口。eg:setOnPurchaseFinishedListener()");
            }
            int responseCode = billingResult.getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    // Only PURCHASED items are acknowledged and possibly consumed, before
                    // onPurchaseSuccess. PENDING items go to the listener and verifier without
                    // acknowledgement, and other states are skipped.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        handlePurchase(purchase);
                        if (purchaseListener != null) {
                            purchaseListener.onPurchaseSuccess(responseCode, purchase);
                        }
                        if (autoVerifier != null && purchase != null) {
                            logInfo("onPurchaseCompleted -> AutoVerifyPurchase");
                            autoVerifier.verifyPurchase(responseCode, purchase);
                        }
                    } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        logInfo("[onPurchasePending] responseCode: " + responseCode);
                        if (purchaseListener != null) {
                            purchaseListener.onPurchasePending(responseCode, purchase);
                        }
                        if (autoVerifier != null && purchase != null) {
                            logInfo("onPurchasePending -> AutoVerifyPurchase");
                            autoVerifier.verifyPurchase(responseCode, purchase);
                        }
                    }
                }
            } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                if (purchaseListener != null) {
                    purchaseListener.onPurchaseCancel();
                }
            } else {
                logError("[onPurchaseFailed] responseCode: " + responseCode);
                // With auto-consume on, an ITEM_ALREADY_OWNED result re-processes owned INAPP
                // purchases, which consumes the held item so that the next purchase of it can go
                // through; the error is still reported.
                if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED && BillingConfig.isAutoConsume()) {
                    queryInAppPurchases();
                }
                if (purchaseListener != null) {
                    purchaseListener.onPurchaseError(responseCode);
                }
            }
        }
    }

    /**
     * 连接BillingClient
     */
    public boolean connect() {
        // Returns true only if the client is already ready. false means either no client exists
        // (init not run, or Play services missing) or an asynchronous connection was just started,
        // whose outcome arrives in the callbacks below.
        if (billingClient == null) {
            logError("初始化失败:mBillingClient==null");
            return false;
        }

        if (!billingClient.isReady()) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                    // No reconnect is scheduled here; later operations reconnect when they find
                    // isReady false.
                    logError("初始化失败:onBillingServiceDisconnected");
                    if (initListener != null) {
                        initListener.onServiceDisconnected();
                    }
                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    setupAttempts = 0;
                    int responseCode = billingResult.getResponseCode();
                    // onInitSuccess fires right away, before the product queries answer, so a
                    // purchase made straight from that callback can still find an empty map and
                    // fail. The purchase re-processing runs 3 seconds after setup.
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        queryInAppSkus();
                        querySubsSkus();
                        //补单操作
                        TaskScheduler.getInstance().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //补单操作
                                queryInAppPurchases();
                            }
                        }, 3000L);
                        if (initListener != null) {
                            initListener.onInitSuccess();
                        }
                    } else {
                        logError("初始化失败:onError:code=" + responseCode);
                        if (initListener != null) {
                            initListener.onInitError(responseCode);
                        }
                    }
                }
            });
            return false;
        }
        return true;
    }

    /**
     * Returns null for an unknown id, or before any details query has answered.
     */
    public SkuDetails getSkuDetails(String skuId) {
        if (skuDetailsMap == null) {
            return null;
        }
        try {
            return skuDetailsMap.get(skuId);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decides the type from the configured id lists only: an id in both lists counts as INAPP, and
     * one in neither gives null.
     */
    public String getSkuType(String skuId) {
        if (inAppSkus != null && inAppSkus.contains(skuId)) {
            return BillingConfig.inAppType;
        } else if (subsSkus != null && subsSkus.contains(skuId)) {
            return BillingConfig.subsType;
        }
        return null;
    }

    /**
     * 查询所有INAPP商品详情
     */
    public void queryInAppSkus() {
        // With no configured ids nothing is queried and no listener is called; only an error is
        // logged.
        if (inAppSkus != null && inAppSkus.size() > 0) {
            querySkuDetails(BillingClient.SkuType.INAPP);
        } else {
            logError("Please set inAppSKUS config first!");
        }
    }

    /**
     * 查询所有SUBS商品详情
     */
    public void querySubsSkus() {
        if (subsSkus != null && subsSkus.size() > 0) {
            querySkuDetails(BillingClient.SkuType.SUBS);
        } else {
            logError("Please set subsSKUS config first!");
        }
    }

    /**
     * 查询所有已购买商品
     *
     * @return 商品列表
     */
    public List<Purchase> queryInAppPurchases() {
        // Also re-processes each returned purchase through handlePurchase; returns null when the
        // client is not ready or the query is not OK.
        return queryPurchases(BillingClient.SkuType.INAPP);
    }

    /**
     * 是否可以提供服务
     *
     * @return 状态
     */
    public boolean isReady() {
        return billingClient != null && billingClient.isReady();
    }

}
