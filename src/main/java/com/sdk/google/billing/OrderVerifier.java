/*
 * Verifies one Google Play purchase at a time against a remote server and reports the outcome
 * through a VerifyListener. verifyPurchase replaces the tracked order list with a single
 * PurchaseInfo and calls sendVerifyRequest, which posts a signed JSON payload and passes the
 * decoded reply to updateOrderState from the HTTP callback. updateOrderState writes the result
 * onto the matching order and either notifies the listener or, for code 100, has
 * scheduleCheckOrder resend pending orders after three seconds until isWithinMaxVerifyTime fails.
 * init must run first so that the DeviceInfo fields sent with each request are filled in.
 */
package com.sdk.google.billing;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.billing.sdk.verify.crypto.SignUtil;
import com.billing.sdk.verify.info.DeviceInfo;
import com.sdk.google.billing.util.AdIdHelper;
import com.sdk.google.billing.util.Logger;
import com.sdk.google.billing.util.TaskScheduler;
import com.zenratra.analytics.platform.AnalyticsManager;
import com.zenratra.utils.http.Callback;
import com.zenratra.utils.http.HttpUtils;
import com.zenratra.utils.http.Request;
import com.zenratra.utils.http.Response;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class OrderVerifier {
    /**
     * updateOrderState and checkOrders touch only orders whose billingResponse equals this value.
     * This class never assigns it, so callers must keep it matching the code passed to
     * verifyPurchase.
     */
    public static int billingResponse;
    private static final OrderVerifier INSTANCE = new OrderVerifier();
    /**
     * Writes a literal Z followed by the numeric zone offset. The same instance formats localTime
     * and later parses it back, so any pattern change affects both steps.
     */
    private SimpleDateFormat localTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'Z");
    private VerifyListener verifyListener = null;
    /**
     * Holds at most the one order added by the latest verifyPurchase call, and stays null until
     * that first call.
     */
    private ArrayList<PurchaseInfo> orders = null;
    /**
     * Set while a delayed checkOrders run is pending, so repeated code-100 replies schedule only
     * one resend.
     */
    private boolean checkingOrder = false;

    private OrderVerifier() {

    }

    public static OrderVerifier getInstance() {
        return INSTANCE;
    }

    /**
     * Sends the order and device fields as JSON, signs the whole string with SignUtil.sign and
     * posts it wrapped as a single sign field. Subscription orders go to DeviceInfo.subsUrl and
     * everything else goes to inAppUrl. A transport failure reports state 204, and a reply that
     * cannot be decoded, decrypted or parsed reports 203; neither touches the order list. Any
     * exception while building the request is only printed, so the listener hears nothing in that
     * case.
     */
    private void sendVerifyRequest(final PurchaseInfo order) {
        if (order == null) {
            return;
        }
        try {
            JSONObject obj = new JSONObject();
            obj.put("orderId", order.orderId);
            obj.put("packageName", order.packageName);
            obj.put("purchaseTime", order.purchaseTime);
            obj.put("purchaseToken", order.purchaseToken);

            String tIdName, tId;
            // Only the key name depends on the type; both branches send productId as the value.
            if (BillingConfig.inAppType.equals(order.skuType)) {
                tIdName = "productId";
                tId = order.productId;
            } else {
                tIdName = "subscriptionId";
                tId = order.productId;
            }

            obj.put(tIdName, tId);
            obj.put("billingResponse", order.billingResponse);
            obj.put("localTime", order.localTime);
            obj.put("expandInfo", order.notes);

            obj.put("appVersion", DeviceInfo.appVersion);
            obj.put("sdkVersion", BillingConfig.getVersion());
            obj.put("price", order.price);
            obj.put("priceAmountMicros", order.priceAmountMicros);
            obj.put("priceCurrencyCode", order.priceCurrencyCode);

            obj.put("platform", DeviceInfo.platform);
            obj.put("gaid", DeviceInfo.gaid);
            obj.put("adjust_id", AnalyticsManager.getAdid());
            obj.put("zenratra_id", "");
            obj.put("osv", DeviceInfo.osVersion);
            obj.put("model", DeviceInfo.model);
            obj.put("language", DeviceInfo.language);
            obj.put("country", DeviceInfo.country);
            // 请求服务端
            String data = obj.toString();
            log("--- send request: " + data);
            // The signed string replaces the plain payload, so the server receives only the sign
            // field.
            data = SignUtil.sign(data);
            JSONObject dataObj = new JSONObject();
            dataObj.put("sign", data);

            String url = DeviceInfo.inAppUrl;
            if (BillingConfig.subsType.equals(order.skuType)) {
                url = DeviceInfo.subsUrl;
            }

            HttpUtils.post(url, null, dataObj.toString(), new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    e.printStackTrace();
                    log("[onFailure]: " + e.getMessage());
                    if (verifyListener != null) {
                        verifyListener.onVerifyStateChanged(204, order);
                    }
                }

                @Override
                public void onResponse(Response response) {
                    try {
                        String respContent = new String(response.responseContent, "utf-8");
                        respContent = SignUtil.decrypt(respContent);
                        log("[send] respContent==>" + respContent);
                        JSONObject jo = new JSONObject(respContent);
                        int code = jo.optInt("code");
                        String orderId = order.orderId;
                        String purchaseToken = order.purchaseToken;
                        // These defaults apply when the server sends no data object: the order's
                        // own token and a purchaseState of -1.
                        int purchaseState = -1;
                        if (code == 200) {
                            JSONObject data = jo.optJSONObject("data");
                            if (data != null) {
                                // A server value replaces the local one only when its key is
                                // present. A missing purchaseState falls back to 0 through optInt.
                                orderId = data.optString("orderId", orderId);
                                purchaseToken = data.optString("purchaseToken", purchaseToken);
                                purchaseState = data.optInt("purchaseState");
                                if (BillingConfig.inAppType.equals(order.skuType)) {
                                    // A missing consumptionState falls back to 1 when auto-consume
                                    // is on and to 0 otherwise.
                                    int consumptionState = BillingConfig.isAutoConsume() ? 1 : 0;
                                    consumptionState = data.optInt("consumptionState", consumptionState);
                                    order.consumptionState = consumptionState;
                                } else {
                                    // Missing subscription timestamps become 0, and a missing
                                    // autoRenewing becomes false.
                                    long startTimeMillis = data.optLong("startTimeMillis");
                                    long expiryTimeMillis = data.optLong("expiryTimeMillis");
                                    long serverTimeMillis = data.optLong("serverTimeMillis");
                                    boolean autoRenewing = data.optBoolean("autoRenewing");

                                    order.startTimeMillis = startTimeMillis;
                                    order.expiryTimeMillis = expiryTimeMillis;
                                    order.serverTimeMillis = serverTimeMillis;
                                    order.autoRenewing = autoRenewing;
                                }
                            }
                        } else {
                            String msg = jo.optString("msg");
                            log("[onResponse] code==>" + code + " , msg==>" + msg
                                    + ", next will check order again with google");
                        }
                        // Runs for every decoded reply, including non-200 codes, so
                        // updateOrderState decides between finishing, retrying and reporting.
                        updateOrderState(purchaseToken, code, purchaseState);
                    } catch (Exception e){
                        e.printStackTrace();

                        if (verifyListener != null) {
                            verifyListener.onVerifyStateChanged(203, order);
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void log(String str) {
        Logger.log("SDK_YiFans_VerifyHelper", str);
    }

    /**
     * Matches orders by purchase token, not by orderId, so a token rewritten by the server must
     * still equal the tracked one. The first result fixes purchaseState, and a later 200 for the
     * same order is only logged. A 200 with purchaseState 0 finishes the order, a 200 with any
     * other purchaseState is reported as a state change, 500 finishes, 100 retries or times out,
     * and every other code is reported as a state change.
     */
    private void updateOrderState(String purchaseToken, int responseState, int purchaseState) {
        log("[updateOrderState] purchaseToken: " + purchaseToken
                + "; responseState: " + responseState
                + "; purchaseState: " + purchaseState);
        if (orders == null) {
            log("[updateOrderState] orders == null");
            return;
        }
        for (PurchaseInfo order : orders) {
            if (order.billingResponse != billingResponse) {
                continue;
            }
            if (purchaseToken.equals(order.purchaseToken)) {
                order.state = responseState;
                // A purchaseState of -1 marks an order with none recorded, and only then is the
                // new value stored.
                boolean hasNotChecked = (order.purchaseState == -1);
                if (hasNotChecked) {
                    order.purchaseState = purchaseState;
                }
                order.resultTime = System.currentTimeMillis();
                if (order.state == 200) {
                    if (hasNotChecked) {
                        if (purchaseState == 0) {
                            log("[updateOrderState] onVerifyFinish - " + order.orderId);
                            if (verifyListener != null) {
                                verifyListener.onVerifyFinish(order);
                            }
                        } else {
                            log("[updateOrderState] onVerifyError - " + order.orderId);
                            if (verifyListener != null) {
                                verifyListener.onVerifyStateChanged(order.state, order);
                            }
                        }
                    } else {
                        log("[updateOrderState] hasNotChecked: " + hasNotChecked
                                + " or mVerifyPurchaseListener == null");
                    }
                } else if (order.state == 100) {
                    // not verified yet: retry until the max verify time has passed
                    boolean isNotMax = isWithinMaxVerifyTime(order);
                    log("[updateOrderState] hasNotChecked: " + hasNotChecked
                            + "; maxVerifyTime= " + BillingConfig.getTimeout()
                            + "; isNotMax= " + isNotMax);
                    // A 100 reply for an order that already holds a purchaseState neither retries
                    // nor finishes.
                    if (!hasNotChecked) {
                        continue;
                    }
                    if (isNotMax) {
                        scheduleCheckOrder();
                    } else {
                        log("[updateOrderState] verify purchase time out, finish verify action!");
                        // On timeout the order is forced to finished with purchaseState 2. In-app
                        // orders are also marked consumed when auto-consume is on, so the listener
                        // gets onVerifyFinish instead of an error.
                        order.state = 200;
                        int purchaseStatePay = 2;
                        order.purchaseState = purchaseStatePay;
                        if (BillingConfig.inAppType.equals(order.skuType) && BillingConfig.isAutoConsume()) {
                            order.consumptionState = 1;
                        }
                        if (verifyListener != null) {
                            verifyListener.onVerifyFinish(order);
                        }
                    }
                } else if(order.state == 500) {
                    if (verifyListener != null) {
                        verifyListener.onVerifyFinish(order);
                    }
                } else {
                    if (verifyListener != null) {
                        verifyListener.onVerifyStateChanged(order.state, order);
                    }
                }
            }
        }
    }


    /**
     * Runs on the TaskScheduler thread and resends every tracked order that is still in state 100
     * for the current billingResponse.
     */
    private void checkOrders() {
        log("[checkOrder] ");
        // Cleared before sending: a reply may come back on the HTTP thread before this loop ends.
        checkingOrder = false;
        if (orders == null) {
            log("[checkOrder] orders == null");
            return;
        }
        for (PurchaseInfo order : orders) {
            if (order.billingResponse != billingResponse) {
                continue;
            }
            if (order.state == 100) {
                log("[checkOrder] -> send - orderId: " + order.orderId);
                sendVerifyRequest(order);
            }
        }
    }

    /**
     * Measures elapsed time from order.localTime, the device clock at verifyPurchase, not from the
     * Play purchaseTime. It adds 3000 ms, matching the delay before the next resend. With a
     * timeout of 30000, 26000 ms elapsed gives 29000, which is still within; 28000 ms gives 31000,
     * so the order times out. localTime keeps only whole seconds, so elapsed time can read up to a
     * second long. An unparsable localTime counts as within, so retries continue.
     */
    private boolean isWithinMaxVerifyTime(PurchaseInfo order) {
        try {
            long purchaseTime = localTimeFormat.parse(order.localTime).getTime();
            long currTime = System.currentTimeMillis();
            long delayTime = 3000;
            long totalTime = currTime - purchaseTime + delayTime;
            long maxVerifyTime = BillingConfig.getTimeout();
            return totalTime <= maxVerifyTime;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * checkOrders clears the flag, not this method, so a new schedule becomes possible only after
     * the pending run has started.
     */
    private void scheduleCheckOrder() {
        if (checkingOrder) {
            log("[startCheckOrder] onCheckingOrder is true, return");
            return;
        }
        checkingOrder = true;
        log("[startCheckOrder]");
        TaskScheduler.getInstance().schedule(new Runnable() {
            @Override
            public void run() {
                log("[scheduleTask] to checkOrder -->");
                checkOrders();
            }
        }, 3000);
    }

    /**
     * Replaces any previously tracked order, so only the latest purchase can be updated or retried
     * afterwards. Notes longer than 50 characters are cut to the first 50, and null or empty notes
     * leave order.notes unset. localTime is stamped here and later drives the timeout check.
     */
    public void verifyPurchase(int billingResponse, String skuType, String productId, String price,
            long priceAmountMicros, String priceCurrencyCode, String orderId, String purchaseToken,
            long purchaseTime, String notes) {
        log("[verifyPurchase] 发起订单验证purchaseCode: " + billingResponse);
        if (orders == null || orders.size() == 0) {
            orders = new ArrayList<>();
        } else {
            orders.clear();
        }

        PurchaseInfo order = new PurchaseInfo();
        order.skuType = skuType;
        order.productId = productId;
        order.price = price;
        order.priceAmountMicros = priceAmountMicros;
        order.priceCurrencyCode = priceCurrencyCode;
        order.orderId = orderId;
        order.packageName = DeviceInfo.packageName;
        order.purchaseTime = purchaseTime;
        order.purchaseToken = purchaseToken;
        order.billingResponse = billingResponse;
        order.localTime = localTimeFormat.format(new Date());
        order.consumptionState = BillingConfig.isAutoConsume() ? 1 : 0;
        if(!TextUtils.isEmpty(notes)){
            if(notes.length() > 50){
                order.notes = notes.substring(0, 50);
            } else {
                order.notes = notes;
            }
        }
        orders.add(order);

        sendVerifyRequest(order);
    }

    /**
     * Fills the static DeviceInfo fields that every request sends. The advertising id arrives
     * asynchronously, so requests sent before onAdIdLoaded carry whatever gaid held before.
     */
    public void init(Context context) {
        DeviceInfo.platform = "1";
        DeviceInfo.language = Locale.getDefault().getLanguage();
        DeviceInfo.country = Locale.getDefault().getCountry();
        DeviceInfo.osVersion = Build.VERSION.RELEASE;
        DeviceInfo.model = Build.MODEL;
        DeviceInfo.packageName = context.getPackageName();
        DeviceInfo.appVersion = com.zenratra.utils.AppUtils.getVersionName(context);
        try {
            AdIdHelper.fetchAdId(context.getApplicationContext(), new AdIdHelper.AdIdCallback() {
                @Override
                public void onAdIdLoaded(String adId) {
                    DeviceInfo.gaid = adId;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setVerifyListener(VerifyListener verifyListener) {
        this.verifyListener = verifyListener;
    }

    /**
     * onVerifyFinish fires for accepted, timed-out and code-500 results. onVerifyStateChanged
     * carries every other code, including 203, 204 and a 200 with a nonzero purchaseState.
     */
    public interface VerifyListener {
        void onVerifyStateChanged(int state, PurchaseInfo order);

        void onVerifyFinish(PurchaseInfo order);
    }
}
