/*
 * Drives in-app purchases as the game does, through GoogleApi's static calls, and reads back what
 * the game hears from Cocos2dxJavascriptJavaBridge, whose evaluated list records each script sent
 * as fn(arg). The test steers BillingClient through static switches: approveNextPurchase lets one
 * purchase succeed and setServiceAvailable turns the connection on or off. Verify requests go to
 * verify.example hosts on StubServer, answered per sku through VerifyRoutes. setUp clears the
 * billing singletons and waits for the subscription details, so each test starts with a connected,
 * queried store, and tearDown turns the service back on.
 */
package com.sollatro.app.iap;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.billing.sdk.verify.crypto.SignUtil;
import com.sdk.google.billing.BillingManager;
import com.sollatro.app.AppActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;
import stubserver.VerifyRoutes;

import static android.os.Looper.getMainLooper;
import static org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge.evaluated;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** In-app purchase and order verification as the game drives them through GoogleApi, and the billing rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class GoogleApiTest {
    private AppActivity activity;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        VerifyRoutes.reset();
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        // The package info with its application info makes Play services count as present, so
        // isGoogleAvailable reports 1.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        // The billing singletons outlive a test: each test starts them afresh, as a new process would.
        set(GooglePayManager.class, null, "instance", null);
        set(BillingManager.class, BillingManager.getInstance(), "billingClient", null);
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Scripts sent while the activity was set up are dropped so calls sees only this test's.
        evaluated.clear();
        // In-app skus, subscription sku and the callback that receives their details.
        GoogleApi.initSDK("gems_small,gems_large,starter_pack", "vip_month", "onGoods");
        await("onGoods", "vip_month");
    }

    @After
    public void tearDown() {
        // Service availability is static and would otherwise carry into the next test.
        BillingClient.setServiceAvailable(true);
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** The arguments of the game's calls of fn whose script contains all texts, oldest first. */
    private static List<String> calls(String fn, String... texts) {
        List<String> found = new ArrayList<>();
        for (String script : evaluated) {
            // A script counts only when it starts with fn followed by "(" and contains every text;
            // an empty text is in every script.
            boolean all = script.startsWith(fn + "(");
            for (String text : texts) {
                all &= script.contains(text);
            }
            if (all) {
                // The argument is what lies between the parentheses: "onPay(0)" gives "0".
                found.add(script.substring(fn.length() + 1, script.length() - 1));
            }
        }
        return found;
    }

    /** Runs the main thread, without moving the clock, until the game hears fn with the texts. */
    private static JSONObject await(String fn, String... texts) throws Exception {
        // Idling runs only what is already due, so delayed tasks such as 3 s retries stay pending;
        // the loop gives up after 500 rounds of 10 ms.
        for (int i = 0; i < 500 && calls(fn, texts).isEmpty(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (calls(fn, texts).isEmpty()) {
            fail(fn + " with " + Arrays.toString(texts) + " never reached the game: " + evaluated);
        }
        String arg = calls(fn, texts).get(0);
        // A plain argument is wrapped under "value", so "0" becomes {"value":"0"} and callers
        // always read JSON.
        return arg.startsWith("{") ? new JSONObject(arg) : new JSONObject().put("value", arg);
    }

    /**
     * The sleeps let background threads post their work before and after the clock moves, and the
     * final idle runs what they posted.
     */
    private static void idleFor(long millis) throws Exception {
        Thread.sleep(100);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(100);
        shadowOf(getMainLooper()).idle();
    }

    private static String buy(String sku, String orderId) throws Exception {
        // Without this, the payment comes back with responseCode 1, as the unpaid test shows.
        BillingClient.approveNextPurchase();
        GoogleApi.showPayment(sku, "user-7", orderId, "onPay");
        JSONObject bought = await("GooglePayOnPurchasesUpdated", orderId);
        assertEquals(0, bought.getInt("responseCode"));
        return bought.getString("purchaseToken");
    }

    private static JSONObject verifyRequest(String token) throws Exception {
        for (int i = 0; i < 500; i++) {
            for (StubServer.Received r : StubServer.received()) {
                if (r.host.endsWith("verify.example")) {
                    // The same decoding as the verify tests, matched here by purchase token; it
                    // polls up to 500 times 10 ms.
                    JSONObject order = new JSONObject(SignUtil.decrypt(new JSONObject(r.bodyText()).getString("sign")));
                    if (token.equals(order.optString("purchaseToken"))) {
                        return order;
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no verify request for " + token);
    }

    private static boolean logged(String text) throws Exception {
        for (int i = 0; i < 500; i++) {
            // Only GoogleIAP lines are searched, and the looper is idled between polls so
            // main-thread work can log.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleIAP")) {
                if (item.msg.contains(text)) {
                    return true;
                }
            }
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        return false;
    }

    @Test
    public void initAndQueryGiveTheGameTheStoreDetails() throws Exception {
        JSONObject inApp = await("onGoods", "gems_large");
        assertEquals(0, inApp.getInt("responseCode"));
        JSONArray details = new JSONArray(inApp.get("data").toString());
        // The in-app reply lists all three in-app skus, with gems_large at index 1.
        assertEquals(3, details.length());
        assertEquals("$9.99", details.getJSONObject(1).getString("price"));
        assertEquals(0, await("onGoods", "vip_month").getInt("responseCode"));
        assertEquals(1, GoogleApi.isGoogleAvailable());

        GoogleApi.querySkuDetail("gems_small", "onQuery");
        assertEquals(0, await("onQuery", "gems_small").getInt("responseCode"));

        BillingClient.setServiceAvailable(false);
        // Idling lets the billing side handle the loss of service before the query.
        shadowOf(getMainLooper()).idle();
        GoogleApi.querySkuDetail("gems_small", "onQueryOffline");
        // An offline query reports 1001 to the game, and isGoogleAvailable then gives 0.
        assertEquals(1001, await("onQueryOffline", "").getInt("responseCode"));
        assertEquals(0, GoogleApi.isGoogleAvailable());
    }

    @Test
    public void paymentIsUnpaidUntilTheStoreApprovesThenIsAcknowledgedVerifiedAndConsumed() throws Exception {
        GoogleApi.showPayment("gems_small", "user-7", "order-1", "onPay");
        // Without approval, the game's callback receives "0" and the purchase update carries
        // responseCode 1.
        assertEquals("0", await("onPay", "").getString("value"));
        assertEquals(1, await("GooglePayOnPurchasesUpdated", "").getInt("responseCode"));

        String token = buy("gems_small", "order-2");
        // The user id given to showPayment comes back in the purchase update.
        assertEquals("user-7", await("GooglePayOnPurchasesUpdated", "order-2").getString("userId"));
        JSONObject order = verifyRequest(token);
        assertEquals("gems_small", order.getString("productId"));
        assertEquals("com.sollatro.app", order.getString("packageName"));
        // No reply is set for gems_small, so the default unpaid answer is logged as a verify error
        // with code 200.
        assertTrue("the verify server answers unpaid", logged("[onVerifyError] 订单验证出错 sku: gems_small; responseCode: 200"));
        boolean acknowledged = false;
        // The purchase is acknowledged even though verification did not pass.
        for (Purchase p : BillingManager.getInstance().queryInAppPurchases()) {
            acknowledged |= p.getPurchaseToken().equals(token) && p.isAcknowledged();
        }
        assertTrue(acknowledged);

        evaluated.clear();
        GoogleApi.showPayment("gems_small", "user-7", "order-3", "onPay");
        // Buying a sku still owned and not consumed gives responseCode 7, after which the owned
        // purchase from order-2 is consumed.
        assertEquals(7, await("GooglePayOnPurchasesUpdated", "order").getInt("responseCode"));
        JSONObject consumed = await("OnConsumeProductUpdated", token);
        assertEquals(0, consumed.getInt("responseCode"));
        assertTrue(consumed.getString("purchaseData").contains("order-2"));
    }

    @Test
    public void paidOrderFinishesVerification() throws Exception {
        VerifyRoutes.answer("gems_large", 200, 0);
        String token = buy("gems_large", "order-9");
        // The extension field in the order is compared to the exact text GoogleApi sends.
        assertEquals("拓展字段测试----", verifyRequest(token).getString("expandInfo"));
        assertTrue(logged("[onVerifyFinish] 订单有效"));
        // The verified order is not consumed by itself here, so consume is called directly.
        BillingManager.getInstance().consume(token);
        assertEquals(0, await("OnConsumeProductUpdated", token).getInt("responseCode"));
    }

    @Test
    public void storeIsOpenedWhenPlayServicesAnswer() throws Exception {
        assertEquals(0, GoogleApi.OpenGooglePayStore("", ""));
        // The store opens through a market URI for the app's own package, and 0 is returned.
        assertEquals("market://details?id=com.sollatro.app",
                shadowOf(activity).getNextStartedActivity().getData().toString());
        shadowOf(activity.getPackageManager()).deletePackage("com.google.android.gms");
        assertEquals(0, GoogleApi.isGoogleAvailable());
        // Without Play services and with no activity to open a link, -1 is returned.
        assertEquals("no browser either", -1, GoogleApi.OpenGooglePayStore("", ""));
    }

    @Test
    public void purchaseRefusesEmptyUnknownNonInAppAndNotReady() throws Exception {
        BillingManager billing = BillingManager.getInstance();
        // Empty sku, unknown sku, subscription sku, then an in-app sku while offline: four
        // refusals in that order.
        billing.purchase(activity, "", null, null);
        billing.purchase(activity, "no_such_sku", null, null);
        billing.purchase(activity, "vip_month", null, null);
        BillingClient.setServiceAvailable(false);
        shadowOf(getMainLooper()).idle();
        billing.purchase(activity, "gems_small", null, null);
        shadowOf(getMainLooper()).idle();
        List<String> errors = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleIAP")) {
            if (item.msg.startsWith("onPurchaseError: ")) {
                // 17 is the length of "onPurchaseError: ", so only the message remains.
                errors.add(item.msg.substring(17));
            }
        }
        assertEquals(Arrays.asList("skuid is null!", "This skuid was't seted when sdk init!",
                "This skuid's type is not 'inapp'!",
                "SDK unavailable, BillingClient is null or disconnected google play services!"), errors);
        // Each refusal also reaches the game as a purchase update with responseCode 2001.
        assertEquals(4, calls("GooglePayOnPurchasesUpdated", "\"responseCode\":2001").size());
    }

    @Test
    public void consumeRetriesOnceAfterThreeSecondsButNotForAnItemNotOwned() throws Exception {
        BillingManager billing = BillingManager.getInstance();
        billing.consume("token-not-owned");
        // A token not owned is reported with 8 and, as 4 s later shows, is not retried.
        assertEquals(8, await("OnConsumeProductUpdated", "token-not-owned").getInt("responseCode"));
        idleFor(4000);
        assertEquals(1, calls("OnConsumeProductUpdated", "token-not-owned").size());

        String token = buy("starter_pack", "order-5");
        billing.consume(token);
        BillingClient.setServiceAvailable(false);
        // Going offline after the consume call leaves no callback for 2.9 s; the retry at 3 s
        // reports 204.
        idleFor(2900);
        assertEquals(0, calls("OnConsumeProductUpdated", token).size());
        idleFor(100);
        assertEquals(204, await("OnConsumeProductUpdated", token).getInt("responseCode"));
        idleFor(7000);
        // After another 7 s the retry's failure has not led to a further attempt.
        assertEquals("the retry is not retried", 1, calls("OnConsumeProductUpdated", token).size());

        BillingClient.setServiceAvailable(true);
        // Reconnecting runs setup, which consumes the item still owned.
        billing.connect();
        // back online, setup consumes the owned item
        await("OnConsumeProductUpdated", token, "\"responseCode\":0");
    }

    @Test
    public void autoConsumeTakesOnlyListedInAppSkus() throws Exception {
        // With auto-consume on, in-app purchases of listed skus are consumed right after buying;
        // setInAppSkus narrows that list.
        BillingManager billing = BillingManager.getInstance().setAutoConsume(true);
        try {
            String listed = buy("gems_small", "order-6");
            assertEquals(0, await("OnConsumeProductUpdated", listed).getInt("responseCode"));
            billing.setInAppSkus(new String[]{"gems_large"});
            String unlisted = buy("gems_small", "order-7");
            idleFor(1000);
            assertEquals(0, calls("OnConsumeProductUpdated", unlisted).size());
            billing.consume(unlisted);
            assertEquals(0, await("OnConsumeProductUpdated", unlisted).getInt("responseCode"));
        } finally {
            // The manager is a singleton and setUp does not reset this flag, so it is turned off
            // again even on failure.
            billing.setAutoConsume(false);
        }
    }
}
