/*
 * Static entry points that forward to the GooglePayManager singleton. Init, detail queries and
 * purchases report back later through JS callbacks named by the arguments, while the two int
 * methods answer directly.
 */
package com.sollatro.app.iap;

import com.sollatro.app.AppLogger;

public class GoogleApi {
    private static final String TAG = "GoogleApi";

    public static void initSDK(String inAppSkuList, String subsSkuList, String callbackName) {
        GooglePayManager.getInstance().initSDK(inAppSkuList, subsSkuList, callbackName);
    }
    public static void querySkuDetail(String skuList, String callbackName){
        try{
            GooglePayManager.getInstance().getGoodsDetail(skuList,callbackName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showPayment(String skuId, String oldSkuIds, String orderId,String callbackName) {
        try {
            AppLogger.info(TAG, "showPayment: sku=" + skuId + ",orderId=" + orderId);
            GooglePayManager.getInstance().startGooglePay(skuId, oldSkuIds, orderId,callbackName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 1 only when Play services report success and the billing client is ready, else 0.
     * The manager's activity must already be set, because the Play check uses it as its context.
     */
    public static int isGoogleAvailable(){
        return (GooglePayManager.isGooglePlayAvailable() && GooglePayManager.getInstance().isBillingReady()) ? 1 : 0;
    }

    public static int OpenGooglePayStore(String urlStore,String urlWeb) {
        return GooglePayManager.getInstance().openGooglePayStore(urlStore,urlWeb);
    }
}
