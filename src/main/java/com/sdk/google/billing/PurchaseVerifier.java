/*
 * Adapts Play Billing Purchase objects to OrderVerifier by adding the price data from the
 * SkuDetails that BillingManager has loaded. The configuration methods forward to BillingConfig
 * and OrderVerifier and return the shared instance so calls can be chained. When SkuDetails are
 * not loaded yet, verifyOrder starts a reconnect and query and retries after three seconds.
 */
package com.sdk.google.billing;

import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.sdk.google.billing.util.Logger;
import com.sdk.google.billing.util.TaskScheduler;

public class PurchaseVerifier {
    private static final PurchaseVerifier INSTANCE = new PurchaseVerifier();
    private OrderVerifier orderVerifier;

    /**
     * Prevents stacked retries. It stays true until a lookup succeeds or the SKU map turns out
     * non-empty, so a retry that still finds no details schedules nothing further and the order is
     * not sent.
     */
    boolean retryScheduled = false;

    private PurchaseVerifier() {
        orderVerifier = OrderVerifier.getInstance();
    }

    public static PurchaseVerifier getInstance() {
        return INSTANCE;
    }

    private void log(String str) {
        Logger.log("SDK_YiFans_VerifyPurchase", str);
    }

    /**
     * The timeout becomes BillingConfig's max verify time, which OrderVerifier compares against
     * elapsed milliseconds.
     */
    public PurchaseVerifier setMode(int timeout) {
        BillingConfig.setTimeout(timeout);
        return INSTANCE;
    }

    public PurchaseVerifier init(Context context) {
        orderVerifier.init(context);
        return INSTANCE;
    }

    public PurchaseVerifier setVerifyListener(PurchaseVerifyListener listener) {
        orderVerifier.setVerifyListener(listener);
        return INSTANCE;
    }

    public void verifyPurchase(int paymentStatus, Purchase purchase) {
        verifyOrder(paymentStatus, purchase, null);
    }

    public void verifyOrder(final int paymentStatus, final Purchase purchase, final String notes) {
        // purchase must be non-null, since getSku is called before any check.
        SkuDetails skuDetails = BillingManager.getInstance().getSkuDetails(purchase.getSku());
        if (skuDetails == null) {
            // A loaded map without this SKU is treated as final, so the order is logged and never
            // sent for verification.
            if(BillingManager.getInstance().skuDetailsMap != null && !BillingManager.getInstance().skuDetailsMap.isEmpty()){
                retryScheduled = false;
                log("[send] can not find the skuDetail of this order[" + purchase.getPurchaseToken() + "] - sku[" + purchase.getSku() + "]");
            } else {
                if(BillingManager.getInstance().connect()){
                    BillingManager.getInstance().queryInAppSkus();
                    BillingManager.getInstance().querySubsSkus();
                }
                log("[send] skuDetail is null, "+"3 seconds later will try verify of this order["+purchase.getPurchaseToken()+"] - sku[" + purchase.getSku() + "] again");
                if(!retryScheduled){
                    retryScheduled = true;
                    TaskScheduler.getInstance().schedule(new Runnable() {
                        @Override
                        public void run() {
                            verifyOrder(paymentStatus, purchase, notes);
                        }
                    }, 3000);
                }
            }
            return;
        }
        retryScheduled = false;
        String skuType = BillingManager.getInstance().getSkuType(purchase.getSku());
        String productId = purchase.getSku();
        String price = skuDetails.getPrice();
        long priceAmountMicros = skuDetails.getPriceAmountMicros();
        String priceCurrencyCode = skuDetails.getPriceCurrencyCode();

        String orderId = purchase.getOrderId();
        String purchaseToken = purchase.getPurchaseToken();
        long purchaseTime = purchase.getPurchaseTime();
        orderVerifier.verifyPurchase(paymentStatus, skuType, productId, price,
                priceAmountMicros, priceCurrencyCode, orderId, purchaseToken, purchaseTime, notes);
    }

    /**
     * Adds no methods of its own; it lets callers implement the OrderVerifier callbacks through
     * this class's API.
     */
    public interface PurchaseVerifyListener extends OrderVerifier.VerifyListener {
    }
}
