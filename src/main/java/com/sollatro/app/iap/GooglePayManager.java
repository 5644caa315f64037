/*
 * Runs in-app purchases through a BillingManager and a PurchaseVerifier, and reports every outcome
 * to the activity's JavaScript side as JSON through callJS. setActivity must run first; initSDK
 * then builds the billing client once, and onInitSuccess queries owned purchases on a worker
 * thread and consumes each purchased one. Detail queries and purchases start on new threads. Their
 * results return through the listener callbacks, which fill skuDetailsMap, track pending consumes
 * in purchaseMap by token, and end in onPurchasesResult, notifyGoodsDetails or onConsumeResult.
 * The callback name for detail results is a field shared by initSDK and getGoodsDetail, so the
 * latest caller receives them.
 */
package com.sollatro.app.iap;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.sdk.google.billing.BillingManager;
import com.sdk.google.billing.PurchaseInfo;
import com.sdk.google.billing.PurchaseVerifier;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.sollatro.app.AppActivity;
import com.sollatro.app.AppLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance receives every billing and verifier event except purchase results, which go to the
 * anonymous purchaseListener below.
 */
public class GooglePayManager implements BillingManager.ConsumeListener,
        BillingManager.QueryListener, BillingManager.RestoreListener,
        BillingManager.SkuListener, BillingManager.InitListener,
        PurchaseVerifier.PurchaseVerifyListener {
    /**
     * Volatile, so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private volatile static GooglePayManager instance;// 单例模式
    /**
     * Static and shared by every callback. It must be set through setActivity before initSDK,
     * since setupBilling, the Play checks and every JS callback go through it.
     */
    private static AppActivity activity;
    /**
     * Filled by onQuerySuccess and keyed by SKU, so a later query overwrites the same key; most
     * purchase errors re-query its keys.
     */
    public Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    /**
     * Assigned nowhere else in this class. While false, consumePurchase calls consume itself and
     * setupBilling tells the BillingManager not to consume.
     */
    private boolean autoConsume = false;//消耗
    /**
     * While false, setupBilling hands no verifier to the BillingManager, and the purchase listener
     * calls the verifier directly instead.
     */
    private boolean verifyEnabled = false;//验证
    BillingManager billingClient = null;
    PurchaseVerifier verifier = null;
    /**
     * Receives goods-detail results; initSDK and getGoodsDetail both overwrite it. When it is null
     * or empty, those results are only logged.
     */
    private String callbackName = "";        //回调方法名
    /**
     * Set only after setupBilling returns. A null SKU list throws before this point, which leaves
     * it false so that a later initSDK can retry.
     */
    private boolean initialized = false;

    /*购买监听*/
    BillingManager.PurchaseListener purchaseListener = new BillingManager.PurchaseListener() {

        // Always reports 0 to JS, whatever responseCode was passed, along with the purchase's
        // token and account identifiers.
        @Override
        public void onPurchaseSuccess(final int responseCode, final Purchase purchase) {
            AppLogger.info("GoogleIAP", "[onPurchaseSuccess] 购买成功 responseCode: " + responseCode);
            try {
                if (!verifyEnabled) {
                    // verifier is created in setupBilling. Before initSDK it is null, so this
                    // throws into the catch below and no result reaches JS.
                    verifier.verifyOrder(responseCode, purchase, "拓展字段测试----");
                }

                AppLogger.info("GoogleIAP", "onPurchasesUpdated ok. ");
                if (purchase != null) {
                    AppLogger.info("GoogleIAP", "purchase state: " + purchase.getPurchaseState() +
                            " sku: " + purchase.getSku() + " sig: " + purchase.getSignature() +
                            " orderId:" + purchase.getOrderId() + " purchase-token:" + purchase.getPurchaseToken());
                }
                onPurchasesResult(0, purchase);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Passes the original responseCode through to JS with the pending purchase, so the script
        // sees whatever code the billing layer used for a pending state.
        @Override
        public void onPurchasePending(final int responseCode, final Purchase purchase) {
            AppLogger.info("GoogleIAP", "[onPurchasePending] Purchase on Pending，等待用户完成购买");
            try {
                if (!verifyEnabled) {
                    verifier.verifyPurchase(responseCode, purchase);
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });

                onPurchasesResult(responseCode, purchase);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPurchaseCancel() {
            AppLogger.info("GoogleIAP", "[onPurchaseCanceled] 取消购买");
            try {
                AppLogger.debug("GoogleIAP", "onPurchasesUpdated: User canceled the purchase");

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });

                onPurchasesResult(1, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onPurchaseError(int responseCode) {
            AppLogger.info("GoogleIAP", "[onPurchaseFailed] 购买失败 responseCode: " + responseCode);
            try {
                // Per the log text, code 7 means the item is still owned. Owned purchases are then
                // queried and consumed in the background, while the error is still reported below.
                if (responseCode == 5) {
                    AppLogger.error("GoogleIAP", "onPurchasesUpdated: Developer error means that Google "
                            + "Play does not recognize the configuration. If you "
                            + "are just getting started, make sure you have "
                            + "configured the application correctly in the "
                            + "Google Play Console. The SKU product ID "
                            + "must match and the APK you are using must be "
                            + "signed with release keys.");
                } else if (responseCode == 7) {
                    AppLogger.debug("GoogleIAP", "onPurchasesUpdated: The user already owns this item, try consume");
                    //已经购买过该商品，但并未消耗此商品，试图修正该问题
                    consumeOwnedPurchases();
                } else {
                    AppLogger.error("GoogleIAP", "onPurchasesUpdated error. code: " + responseCode);
                }
                // Any code other than 0, 1 and 7 refreshes the cached details from every SKU key
                // seen so far. For example, code 5 logs the configuration message, starts a
                // re-query and then reports 5. With an empty skuDetailsMap the query still runs.
                if (responseCode != 0 && 1 != responseCode && 7 != responseCode) {
                    AppLogger.info("GoogleIAP", "start query sku details inapp for update");
                    ArrayList<String> skuList = new ArrayList<String>();
                    for (String key : skuDetailsMap.keySet()){
                        skuList.add(key);
                    }
                    querySkuDetailsInapp(skuList);
                }
                // The error code itself always goes to JS, with no purchase attached.
                onPurchasesResult(responseCode, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onPurchaseFailed(String error) {
            AppLogger.info("GoogleIAP", "[onPurchaseError] 购买出现异常");
            Log.wtf("GoogleIAP", "onPurchaseError: " + error);
            try {
                //向回调通知发生异常
                onPurchasesResult(2001, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    protected GooglePayManager() {
    }

    /**
     * Lazily creates the shared instance. The second null check inside the lock stops two first
     * callers from each building one.
     */
    public static GooglePayManager getInstance() {
        if (instance == null) {
            synchronized (GooglePayManager.class) {
                if (instance == null) {
                    instance = new GooglePayManager();
                }
            }
        }
        return instance;
    }

    public void setActivity(AppActivity sActivity) {
        activity = sActivity;
    }

    private AppActivity getActivity() {
        return activity;
    }

    /**
     * Builds the verifier before the billing client, because the client may receive it as its
     * auto-verifier. Exceptions are swallowed here, so initSDK still marks itself initialized and
     * billingClient may stay null.
     */
    private void setupBilling(String[] inAppSkuList, String[] subsSkuList) {
        try {
            AppLogger.info("GoogleIAP", "ON_CREATE");
            // Billing logging is turned on only for a debug APK.
            boolean DEBUG = getActivity().isApkInDebug();
            verifier = PurchaseVerifier.getInstance()
                    .setMode(30)
                    .setVerifyListener(this)
                    .init(getActivity());
            // Every listener is this object except purchases, which go to purchaseListener; the
            // SKU arrays are the comma-split lists from initSDK.
            billingClient = BillingManager.getInstance()
                    .setLogEnabled(DEBUG)
                    .setAutoConsume(autoConsume)
                    .setAutoVerifier(verifyEnabled ? verifier : null)
                    .setInAppSkus(inAppSkuList)
                    .setSubsSkus(subsSkuList)
                    .setInitListener(this)
                    .setQueryListener(this)
                    .setSkuListener(this)
                    .setPurchaseListener(purchaseListener)
                    .setConsumeListener(this)
                    .setRestoreListener(this)
                    .init(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    private void logDestroy() {
        try {
            AppLogger.info("GoogleIAP", "ON_DESTROY");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * billingClient stays null until setupBilling succeeds, and any exception from isReady counts
     * as not ready.
     */
    public boolean isBillingReady() {
        try {
            return  (billingClient != null &&  billingClient.isReady()) ? true : false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs the query on a new thread so the caller never waits. Results are not returned here:
     * goods details reach JS from the query callbacks below, or as 2002 with an empty list when
     * the thread fails or cannot start.
     */
    private void querySkuDetailsInapp(final List<String> skus) {
        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AppLogger.info("GoogleIAP", "query-SkuDetailsInapp" + skus.toString());
                        if (billingClient != null) {
                            billingClient.queryInAppSkus();
                        }
                    } catch (Exception e) {
                        AppLogger.error("GoogleIAP", "get-goods-details inapp exception: " + e.toString());
                        notifyGoodsDetails(2002, new ArrayList<String>());
                    }
                }
            });
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
            notifyGoodsDetails(2002, new ArrayList<String>());
        }
    }

    /**
     * Sends responseCode and the list under data to the function named by callbackName. A null
     * list becomes empty, so data is always present.
     */
    private void notifyGoodsDetails(int responseCode, ArrayList<String> list) {
        try {
            //通知结果
            if (responseCode != 0) {
                AppLogger.error("GoogleIAP", "OnGetDetailds-fail, resp code:" + responseCode);
            }
            if (list == null) {
                list = new ArrayList<>();
            }
            AppLogger.info("GoogleIAP", "OnGetDetailds-Finished, goods: " + list.toString());
            JSONObject json = new JSONObject();
            json.put("responseCode", responseCode);
            json.put("data", list);
            if ((callbackName != null) && (callbackName.length() > 0)) {
                getActivity().callJS(callbackName, json.toString());
            } else {
                AppLogger.warn("GoogleIAP", "OnGetDetailds-fail, onDetailsResp-Callback invalid");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * billingClient returns the list directly, so callers run this off the calling thread, as
     * consumeOwnedPurchases does. A null list is passed on and treated by processPurchases as no
     * purchases.
     */
    private void queryPurchases() {
        try {
            if (!isBillingReady()) {
                AppLogger.error("GoogleIAP", "query-Purchases: BillingClient is not ready");
            }
            AppLogger.info("GoogleIAP", "query-Purchases: INAPP");
            List<Purchase> purchasesList = billingClient.queryInAppPurchases();
            if (purchasesList == null) {
                AppLogger.debug("GoogleIAP", "query-Purchases: null purchase list");
            }
            processPurchases(purchasesList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only purchases in the PURCHASED state are consumed; pending or other states are only logged
     * and wait for a later query.
     */
    private void processPurchases(List<Purchase> purchasesList) {
        try {
            if (null != purchasesList) {
                AppLogger.info("GoogleIAP", "processPurchases: " + purchasesList.size() + " purchase(s)");
                for (Purchase purchase : purchasesList) {
                    AppLogger.info("GoogleIAP", "purchase state: " + purchase.getPurchaseState() +
                            " sku: " + purchase.getSku() + " sig: " + purchase.getSignature() +
                            " orderId:" + purchase.getOrderId() + " token:" + purchase.getPurchaseToken());
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        AppLogger.info("GoogleIAP", "purchase state: purchased.  " +
                                "orderId:" + purchase.getOrderId());
                        consumePurchase(purchase);
                    }
                }
            } else {
                AppLogger.info("GoogleIAP", "processPurchases: with no purchases");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Records the purchase under its token before consuming, so that onConsumeResult can find its
     * JSON and signature when the consume callback arrives.
     */
    private void consumePurchase(Purchase purchase) {
        try{
            if (purchase == null) {
                AppLogger.error("GoogleIAP", "consume-Purchase failed. purchase invalid");
                return;
            }
        AppLogger.info("GoogleIAP", "consume-Purchase purchase state: " + purchase.getPurchaseState() +
                " sku: " + purchase.getSku() + " sig: " + purchase.getSignature() +
                " orderId:" + purchase.getOrderId() + " token:" + purchase.getPurchaseToken());
        String token = purchase.getPurchaseToken();
        purchaseMap.put(token, purchase);
        // With autoConsume set, setupBilling handed consumption to the BillingManager, so only the
        // map entry is made here.
        if (!autoConsume) {
            billingClient.consume(token);
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Purchases awaiting a consume result, keyed by purchase token. Entries leave only on code 0,
     * so a failed consume keeps its entry.
     */
    public Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    /**
     * Always sends OnConsumeProductUpdated, even for an unknown token; purchaseData and
     * purchaseTokenSign are then empty strings. Only JSONException is caught here.
     */
    private void onConsumeResult(int responseCode, String token) {
        try {
            Purchase purchase = purchaseMap.get(token);
            if (purchase == null) {
                AppLogger.debug("GoogleIAP", "waited_to_consume_purchases has no token: " + token);
            } else {
                if (responseCode == 0) {
                    AppLogger.info("GoogleIAP", "onConsumeResponse Successs purchase token=" + token);
                    purchaseMap.remove(token);
                } else {
                    AppLogger.error("GoogleIAP", "onConsumeResponse Error, code: " + responseCode + " purchase token=" + token);
                }
            }

            String originalJson = "";
            String signature = "";
            if (purchase != null) {
                AppLogger.info("GoogleIAP","my app user_id: " +purchase.getAccountIdentifiers().getObfuscatedAccountId());
                AppLogger.info("GoogleIAP","my app orderID: " + purchase.getAccountIdentifiers().getObfuscatedProfileId());
                originalJson = purchase.getOriginalJson();
                signature = purchase.getSignature();
            }

            JSONObject json = new JSONObject();
            json.put("responseCode", responseCode);
            json.put("purchaseData", originalJson);
            json.put("purchaseToken", token);
            json.put("purchaseTokenSign", signature);
            getActivity().callJS("OnConsumeProductUpdated", json.toString());
        }catch (JSONException e){
            AppLogger.error("GoogleIAP", "run: " + e.toString());
        }
    }

    /**
     * Runs once: later calls return at once, even with a new callback name. Each list is split on
     * commas, so "a,b" gives two SKUs and an empty string gives one empty SKU.
     */
    public void initSDK(String inAppSkuList, String subsSkuList, String callbackName) {
        try {
            if (initialized)
                return;
            String[] strInapp = inAppSkuList.split(",");
            String[] strSubs = subsSkuList.split(",");
            AppLogger.info("GoogleIAP", "init sdk inAppSkuList: " + strInapp.toString() + " subs:" + strSubs.toString());
            this.callbackName = callbackName;
            setupBilling(strInapp, strSubs);
            initialized = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only logs; the billing client, verifier and maps are left as they are.
     */
    public void destroy() {
        try {
            logDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns silently when billing is not ready; otherwise it queries and consumes on a new
     * thread. Called after setup succeeds and when a purchase fails with code 7.
     */
    public void consumeOwnedPurchases() {
        AppLogger.info("GoogleIAP", "getPurchases-AndConsume Start");
        if (!isBillingReady()) {
            return;
        }

        AppLogger.info("GoogleIAP", "getPurchases-AndConsume Start 1");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    queryPurchases();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    @Override
    public void onQuerySuccess(String skuType, final List<SkuDetails> skuDetailsList) {
        //商品信息查询成功后的回调
        AppLogger.info("GoogleIAP", "[onQuerySuccess] 查询商品详情成功 skuType: " + skuType);
        try {
            ArrayList<String> skuList = new ArrayList<String>();
            if (null != skuDetailsList) {
                for (SkuDetails skuDetails : skuDetailsList) {
                    AppLogger.info("GoogleIAP", "sku-item: " + skuDetails.getOriginalJson() + " item-sku: "+skuDetails.getSku());
                    skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                    skuList.add(skuDetails.getOriginalJson());
                }
                AppLogger.info("GoogleIAP", "onQuerySuccess: count " + skuDetailsMap.size());
            } else {
                AppLogger.warn("GoogleIAP", "onQuerySuccess: null SkuDetails list");
            }
            AppLogger.info("GoogleIAP", "onQuerySuccess sku list: " + skuList.toString());
            notifyGoodsDetails(0, skuList);
        } catch (Exception e) {
            AppLogger.error("GoogleIAP", "onQuerySuccess exception: " + e.toString());
        }
    }

    @Override
    public void onQueryError(int responseCode, String skuType, List<SkuDetails> skuDetailsList) {
        //商品信息查询失败后的回调
        AppLogger.info("GoogleIAP", "[onQueryFail] 查询商品详情失败 skuType: " + skuType + "; responseCode: " + responseCode);
        try {
            ArrayList<String> list = new ArrayList<>();
            AppLogger.warn("GoogleIAP", "onQueryFail");
            notifyGoodsDetails(responseCode, list);
        } catch (Exception e) {
            AppLogger.error("GoogleIAP", "onQueryFail exception: " + e.toString());
        }
    }

    @Override
    public void onQueryEmpty() {
        AppLogger.info("GoogleIAP", "[onQueryError] 查询商品详情error");
        try {
            ArrayList<String> list = new ArrayList<>();
            AppLogger.error("GoogleIAP", "onQueryError");
            notifyGoodsDetails(2001, list);
        } catch (Exception e) {
            AppLogger.error("GoogleIAP", "onQueryError exception: " + e.toString());
        }
    }

    /**
     * 处理购买事件结束流程
     */
    public void onPurchasesResult(int responseCode, Purchase purchase) {
        // Every purchase outcome ends here and goes to GooglePayOnPurchasesUpdated. userId and
        // orderId come from the purchase's account identifiers, not from getOrderId. Without a
        // purchase they become "0" and "null", and the token becomes "null".
        try {
            //如果purchase不为空，就赋值
            String purchaseToken = (null != purchase) ? purchase.getPurchaseToken() : "null";
            String userId = (null != purchase) ? purchase.getAccountIdentifiers().getObfuscatedAccountId() : "0";
            String orderId = (null != purchase) ? purchase.getAccountIdentifiers().getObfuscatedProfileId() : "null";

            AppLogger.info("GoogleIAP", "OnGoogle-PurchasesResult: responseCode=" + responseCode + " purchaseToken:" + purchaseToken);
            JSONObject json = new JSONObject();
            json.put("responseCode", responseCode);
            json.put("purchaseToken", purchaseToken);
            json.put("userId",userId);
            json.put("orderId",orderId);
            getActivity().callJS("GooglePayOnPurchasesUpdated", json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onConsumeSuccess(String purchaseToken) {
        //商品消耗成功后的回调
        AppLogger.info("GoogleIAP", "[onConsumeSuccess] inapp消耗成功 purchaseToken：" + purchaseToken);
        // Code 0 makes onConsumeResult drop the token from purchaseMap.
        onConsumeResult(0, purchaseToken);
    }

    @Override
    public void onConsumeError(int responseCode, String purchaseToken) {
        //商品消耗失败后的回调
        AppLogger.info("GoogleIAP", "[onConsumeFail] inapp消耗失败 responseCode：" + responseCode + "; purchaseToken：" + purchaseToken);
        onConsumeResult(responseCode, purchaseToken);
    }

    @Override
    public void onConsumeNotFound(String purchaseToken) {
        //商品消耗重复

        //重复消耗回调
        String responseStr = "repeat consume";
        AppLogger.warn("GoogleIAP", responseStr);
        // Goes through the same consume path and reaches JS as code 8, with the entry kept in
        // purchaseMap.
        onConsumeResult(8, purchaseToken);
    }

    @Override
    public void onInitSuccess() {//初始化sdk成功后的回调
        AppLogger.info("GoogleIAP", "[onSetupSuccess] sdk初始化成功");
        try {
            AppLogger.info("GoogleIAP", "onSetupSuccess ");
            AppLogger.debug("GoogleIAP", "onSetupSuccess. available: " + isBillingReady());
            consumeOwnedPurchases();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onInitError(int responseCode) {
        AppLogger.info("GoogleIAP", "[onSetupFail] sdk 初始化失败 responseCode：" + responseCode);
        AppLogger.error("GoogleIAP", "onSetupFail failed:  " + responseCode);
    }

    @Override
    public void onServiceDisconnected() {
        AppLogger.info("GoogleIAP", "[onSetupError] sdk初始化error");

        AppLogger.info("GoogleIAP", "onSetupError");
    }

    @Override
    public void onVerifyFinish(PurchaseInfo purchaseInfo) {
        AppLogger.info("GoogleIAP", "[onVerifyFinish] 订单验证完成 sku: " + purchaseInfo.getProductId());
        // States -1, 0 and 2 each get their own log line, and any other value is logged as
        // invalid. No verdict reaches JS or changes consumption.
        if (purchaseInfo.getPurchaseState() == -1) {
            AppLogger.info("GoogleIAP", "[onVerifyFinish] 还未验证");
        } else if (purchaseInfo.getPurchaseState() == 0) {
            AppLogger.info("GoogleIAP", "[onVerifyFinish] 订单有效");
        } else if (purchaseInfo.getPurchaseState() == 2) {
            AppLogger.info("GoogleIAP", "[onVerifyFinish] 超时时伪验证");
        } else {
            AppLogger.info("GoogleIAP", "[onVerifyFinish] 订单无效");
        }
    }

    @Override
    public void onVerifyStateChanged(int responseCode, PurchaseInfo purchaseInfo) {
        //订单验证出现错误
        AppLogger.info("GoogleIAP", "[onVerifyError] 订单验证出错 sku: " + purchaseInfo.getProductId() + "; responseCode: " + responseCode);
    }

    //---- //辅助函数
    public static boolean isGooglePlayAvailable() {
        // Static, but uses the singleton's activity as context, so setActivity must have run. Only
        // ConnectionResult.SUCCESS counts as available.
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        Context context = GooglePayManager.getInstance().getActivity();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        AppLogger.info("GooglePayHelper", "result code : " + result);
        return (result == ConnectionResult.SUCCESS);//result == 0
    }

    public void getGoodsDetail(String productId, String callbackName) {
        AppLogger.info("GoogleIAP", "get google goods detail:  " + productId);
        // Stored before the readiness check, so the 1001 failure below also reaches this new
        // callback.
        this.callbackName = callbackName;
        if (!isBillingReady()) {
            AppLogger.error("GoogleIAP", "billing client is unavailable for get-goods-detail");
            ArrayList<String> list = new ArrayList<>();
            notifyGoodsDetails(1001, list);
            return;
        }
        AppLogger.info("GoogleIAP", "start query sku details inapp");
        ArrayList skuList = new ArrayList();
        String[] strSku = productId.split(",");
        for (String s: strSku){
            skuList.add(s);
        }
        querySkuDetailsInapp(skuList);
    }

    /**
     * The callJS here reports only whether starting the purchase threw. It sends "0" or "2002" as
     * a bare string, not JSON, to this method's own callback rather than the field. The purchase
     * outcome arrives later through purchaseListener. A null billingClient before initSDK yields
     * 2002.
     */
    public void startGooglePay(String goodsID, String upgradeSkuIds, String orderID, final String callbackName) {

        AppLogger.info("GoogleIAP", "startGooglePay goodsID = " + goodsID + " orderID = " + orderID);
        final String upgradeSkus = upgradeSkuIds;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int result = 0;
                try {
                    billingClient.purchase(getActivity(), goodsID, upgradeSkus, orderID);
                } catch (Exception e) {
                    AppLogger.error("GoogleIAP", "startGooglePay try RemoteException");
                    e.printStackTrace();
                    result = 2002;
                }
                try {
                    getActivity().callJS(callbackName, "" + result);
                } catch (Exception e) {
                    AppLogger.error("GoogleIAP", "startGooglePay try RemoteException");
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Null or empty URLs fall back to this package's market and web pages. Returns 0 after opening
     * the market link when Play services report success, 1 after opening the web link otherwise,
     * and -1 when nothing can open the web link or anything throws. For example, a device without
     * Play services but with a browser gets 1.
     */
    public int openGooglePayStore(String urlGoogle,String urlWeb) {
        AppLogger.info("GoogleIAP", "OpenGooglePayStore");
        try {
            if(urlGoogle == null || urlGoogle.isEmpty()){
                urlGoogle = "market://details?id=" + getActivity().getPackageName();
            }
            if(urlWeb == null || urlWeb.isEmpty() ){
                urlWeb = "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName();
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(urlGoogle));

            GoogleApiAvailability api = GoogleApiAvailability.getInstance();
            int result = api.isGooglePlayServicesAvailable(getActivity().getApplicationContext());
            AppLogger.info("appActivity", " "+ result);
            // The market intent is started here without a resolveActivity check.
            if (result == 0) { //com.android.vending
                getActivity().startActivity(intent);
            } else {    // not google play
                intent.setData(Uri.parse(urlWeb));
                if(intent.resolveActivity(getActivity().getPackageManager()) != null){
                    getActivity().startActivity(intent);
                    return 1;
                }else{
                    return -1;
                }
            }
            return result;
        } catch (Exception e) {
            AppLogger.error("OpenGooglePlay", " Exception : " + e.toString());
        }
        return -1;
    }
}
