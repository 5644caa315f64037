/*
 * Serializable holder of one purchase or subscription record, with getters over package-private
 * fields, so only code in this package can set them. Defaults mark unset values: purchaseState -1,
 * billingResponse and consumptionState 0, and notes empty.
 */
package com.sdk.google.billing;

import java.io.Serializable;

public class PurchaseInfo implements Serializable {

    boolean autoRenewing;
    int billingResponse = 0;
    long expiryTimeMillis;
    String orderId;
    String packageName;
    String productId;
    int purchaseState = -1;
    long purchaseTime;
    String purchaseToken;
    long serverTimeMillis;
    String skuType;
    long startTimeMillis;
    int state;
    int subPaymentState;
    int consumptionState = 0;
    long resultTime;
    long priceAmountMicros;
    String price;
    String priceCurrencyCode;
    String notes = "";
    String localTime;

    public int getBillingResponse() {
        return billingResponse;
    }

    public int getConsumptionState() {
        return consumptionState;
    }

    public long getExpiryTimeMillis() {
        return expiryTimeMillis;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getProductId() {
        return productId;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getServerTimeMillis() {
        return serverTimeMillis;
    }

    public String getSkuType() {
        return skuType;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public int getState() {
        return state;
    }

    public int getSubPaymentState() {
        return subPaymentState;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    /**
     * A subscription counts as valid while server time is strictly before expiry: serverTimeMillis
     * 1000 with expiryTimeMillis 2000 gives true, equal values give false, and with both fields
     * left at 0 the result is false.
     */
    public boolean isValidSub() {
        return serverTimeMillis < expiryTimeMillis;
    }
}
