// Stand-in for Google Play Billing's BillingClient: a local Play store selling the products of
// catalogue.json (beside this file, read from the project folder). Nothing is paid here: a purchase
// flow ends cancelled by the user unless a test has called approveNextPurchase(). The store keeps
// each client's connection state and what the user owns; results reach the listeners on the main
// thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /**
     * Only some of the library's response codes exist here (FEATURE_NOT_SUPPORTED,
     * BILLING_UNAVAILABLE, DEVELOPER_ERROR and ERROR are absent), and the ones present keep the
     * library's values.
     */
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    static final String CATALOGUE = "stubs/com/android/billingclient/api/catalogue.json";
    private static List<SkuDetails> catalogue;
    /**
     * Ownership is kept only in memory and keyed by purchase token. It is shared by every client
     * in the process, not tied to a signed-in Play account.
     */
    private static final Map<String, Purchase> owned = new ConcurrentHashMap<>();
    private static final List<BillingClient> clients = new CopyOnWriteArrayList<>();
    private static volatile boolean serviceAvailable = true;
    private static volatile boolean approveNext = false;

    private final Context context;
    private final PurchasesUpdatedListener purchasesListener;
    private volatile boolean connected = false;
    private volatile BillingClientStateListener stateListener;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.purchasesListener = listener;
        clients.add(this);
    }

    /** A test's own call: the next purchase flow of a sold product ends PURCHASED. */
    public static void approveNextPurchase() {
        approveNext = true;
    }

    /** A test's own call: whether the store can be reached; going down drops every connection. */
    public static void setServiceAvailable(boolean available) {
        serviceAvailable = available;
        for (final BillingClient client : clients) {
            if (!available && client.connected) {
                client.connected = false;
                final BillingClientStateListener listener = client.stateListener;
                post(() -> listener.onBillingServiceDisconnected());
            }
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This does nothing here. The library's build() rejects a client that skipped this call or
         * has no listener, but this build() checks neither.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public boolean isReady() {
        return connected;
    }

    public void startConnection(final BillingClientStateListener listener) {
        stateListener = listener;
        post(() -> {
            connected = serviceAvailable;
            listener.onBillingSetupFinished(new BillingResult(connected ? BillingResponseCode.OK
                    : BillingResponseCode.SERVICE_UNAVAILABLE, connected ? "" : "store unreachable"));
        });
    }

    /**
     * The activity is never used and no purchase screen appears. The outcome is chosen at once
     * from the connection, the catalogue, what is already owned and approveNext. A cancel returns
     * OK here as if a screen had opened, while the listener still gets USER_CANCELED.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails.getSku();
        boolean approve = approveNext;
        approveNext = false;
        int code;
        Purchase purchase = null;
        if (!connected) {
            code = BillingResponseCode.SERVICE_DISCONNECTED;
        } else if (typeOf(sku) == null) {
            code = BillingResponseCode.ITEM_UNAVAILABLE;
        } else if (ownedPurchase(sku) != null) {
            code = BillingResponseCode.ITEM_ALREADY_OWNED;
        } else if (approve) {
            purchase = newPurchase(sku, params);
            owned.put(purchase.getPurchaseToken(), purchase);
            code = BillingResponseCode.OK;
        } else {
            code = BillingResponseCode.USER_CANCELED;
        }
        final BillingResult result = new BillingResult(code, "");
        final List<Purchase> purchases = purchase == null ? null : Collections.singletonList(purchase);
        post(() -> purchasesListener.onPurchasesUpdated(result, purchases));
        return code == BillingResponseCode.USER_CANCELED ? new BillingResult(BillingResponseCode.OK, "") : result;
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        post(() -> {
            Purchase purchase = owned.get(params.getPurchaseToken());
            int code = !connected ? BillingResponseCode.SERVICE_DISCONNECTED
                    : purchase == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK;
            if (code == BillingResponseCode.OK) {
                owned.put(params.getPurchaseToken(), purchase.acknowledged());
            }
            listener.onAcknowledgePurchaseResponse(new BillingResult(code, ""));
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        post(() -> {
            String token = params.getPurchaseToken();
            int code = !connected ? BillingResponseCode.SERVICE_DISCONNECTED
                    : owned.remove(token) == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK;
            listener.onConsumeResponse(new BillingResult(code, ""), token);
        });
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        post(() -> {
            if (!connected) {
                listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, ""), null);
                return;
            }
            List<SkuDetails> found = new ArrayList<>();
            for (SkuDetails details : catalogue()) {
                if (details.getType().equals(params.type) && params.skus != null && params.skus.contains(details.getSku())) {
                    found.add(details);
                }
            }
            listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!connected) {
            return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, ""), null);
        }
        List<Purchase> list = new ArrayList<>();
        for (Purchase purchase : owned.values()) {
            if (skuType.equals(typeOf(purchase.getSku()))) {
                list.add(purchase);
            }
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), list);
    }

    private Purchase newPurchase(String sku, BillingFlowParams params) {
        try {
            Random random = new Random();
            JSONObject json = new JSONObject();
            json.put("orderId", String.format("GPA.%04d-%04d-%04d-%05d", random.nextInt(10000),
                    random.nextInt(10000), random.nextInt(10000), random.nextInt(100000)));
            json.put("packageName", context.getPackageName());
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("obfuscatedAccountId", params.accountId);
            json.put("obfuscatedProfileId", params.profileId);
            json.put("acknowledged", false);
            return new Purchase(json.toString(), sign(json.toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * This signature is a Base64 SHA-256 digest of the JSON, not the RSA signature Play produces,
     * so checking it against the app's Play public key fails.
     */
    static String sign(String json) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes("UTF-8"));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Purchase ownedPurchase(String sku) {
        for (Purchase purchase : owned.values()) {
            if (sku.equals(purchase.getSku())) {
                return purchase;
            }
        }
        return null;
    }

    private static String typeOf(String sku) {
        for (SkuDetails details : catalogue()) {
            if (details.getSku().equals(sku)) {
                return details.getType();
            }
        }
        return null;
    }

    private static synchronized List<SkuDetails> catalogue() {
        if (catalogue == null) {
            try {
                // Products come only from this file, which is read once and then cached for the
                // process. The path is relative, so it resolves against the working directory.
                JSONArray items = new JSONArray(new String(Files.readAllBytes(Paths.get(CATALOGUE)), "UTF-8"));
                List<SkuDetails> list = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    list.add(new SkuDetails(items.getJSONObject(i).toString()));
                }
                catalogue = list;
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("catalogue " + CATALOGUE, e);
            }
        }
        return catalogue;
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
