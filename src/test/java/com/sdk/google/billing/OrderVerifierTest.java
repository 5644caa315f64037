/*
 * Drives OrderVerifier through its singleton: each verify call sends a signed order to a
 * verify.example host served by StubServer, whose reply per sku is set with VerifyRoutes.answer.
 * The outcome reaches PurchaseVerifier's listener as either a state change or a finish. An order
 * still pending is sent again after 3 s by a task posted to Robolectric's paused main looper, so
 * the helpers poll the server on the wall clock and move the looper clock to release each retry.
 * setUp resets the routes and the verifier's checking flag, so every test starts with no retry
 * pending.
 */
package com.sdk.google.billing;

import com.billing.sdk.verify.crypto.SignUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;
import stubserver.VerifyRoutes;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** OrderVerifier's state rules against the verify stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OrderVerifierTest {
    /**
     * Written from the HTTP and main threads while the test polls it; each entry encodes the
     * callback, its state and the purchase state, so one string compares a whole outcome.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        VerifyRoutes.reset();
        // A retry left pending by an earlier test went with its looper: start with none.
        Field checking = OrderVerifier.class.getDeclaredField("checkingOrder");
        checking.setAccessible(true);
        checking.setBoolean(OrderVerifier.getInstance(), false);
        // setMode is given 30 for every test; the timeout test lowers it to 5.
        PurchaseVerifier.getInstance().setMode(30).setVerifyListener(new PurchaseVerifier.PurchaseVerifyListener() {
            @Override
            public void onVerifyStateChanged(int state, PurchaseInfo order) {
                heard.add("changed " + state + " " + order.getPurchaseState());
            }

            @Override
            public void onVerifyFinish(PurchaseInfo order) {
                heard.add("finish " + order.getState() + " " + order.getPurchaseState());
            }
        });
    }

    private static void verify(String sku, String notes) {
        // Order id and token are built from the sku, so requests from different orders in one test
        // can be told apart.
        OrderVerifier.getInstance().verifyPurchase(0, BillingConfig.inAppType, sku, "$1.99", 1990000, "USD",
                "GPA.1-" + sku, "token-" + sku, System.currentTimeMillis(), notes);
    }

    /** The orders the verify server received for sku, decoded. */
    private static List<JSONObject> requests(String sku) throws Exception {
        List<JSONObject> orders = new ArrayList<>();
        for (StubServer.Received r : StubServer.received()) {
            if (r.host.endsWith("verify.example")) {
                // The body is JSON whose "sign" field SignUtil.decrypt turns back into the order
                // JSON; orders are kept only when their productId is this sku.
                JSONObject order = new JSONObject(SignUtil.decrypt(new JSONObject(r.bodyText()).getString("sign")));
                if (sku.equals(order.optString("productId"))) {
                    orders.add(order);
                }
            }
        }
        return orders;
    }

    /** Waits until the server has had count requests for sku and its reply was handled. */
    private void awaitRequests(String sku, int count) throws Exception {
        // One 5 s deadline covers both waiting loops.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && requests(sku).size() < count) {
            Thread.sleep(10);
        }
        // Fails when the count is short at the deadline or has been overshot.
        assertEquals(count, requests(sku).size());
        // Handled: the listener heard, or the HTTP thread has posted the 3 s retry.
        while (System.currentTimeMillis() < end && heard.isEmpty()
                && shadowOf(getMainLooper()).getNextScheduledTaskTime().isZero()) {
            Thread.sleep(10);
        }
    }

    /**
     * From the sent-th request on, answers each reply by moving the clock 3 s until the listener
     * hears; returns what it heard.
     */
    private String runUntilHeard(String sku, int sent) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Each released retry adds one request, so the expected count grows by one per round: with
        // sent 1 and a 100 reply, request 1 arrives, 3 s of looper time releases request 2, and so
        // on until the listener hears.
        for (int n = sent; heard.isEmpty() && System.currentTimeMillis() < end; n++) {
            awaitRequests(sku, n);
            if (heard.isEmpty()) {
                // Moving the clock 3 s runs the retry that the handled reply posted.
                shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
            }
        }
        // Exactly one callback per order; removing it leaves the list empty for the next order in
        // the same test.
        assertEquals(1, heard.size());
        return heard.remove(0);
    }

    @Test
    public void repliesFinishOrReportByCodeAndPurchaseState() throws Exception {
        VerifyRoutes.answer("paid", 200, 0);
        verify("paid", null);
        // A 200 reply with purchase state 0 finishes the order.
        assertEquals("finish 200 0", runUntilHeard("paid", 1));
        verify("unpaid", null);
        // No answer is set for "unpaid", so the server's default reply, code 200 with purchase
        // state 1, is reported as a state change.
        assertEquals("changed 200 1", runUntilHeard("unpaid", 1));
        VerifyRoutes.answer("failing", 500, 0);
        verify("failing", null);
        // A 500 reply finishes with purchase state -1, while a 403 below is reported as a change
        // with -1.
        assertEquals("finish 500 -1", runUntilHeard("failing", 1));
        VerifyRoutes.answer("refused", 403, 0);
        verify("refused", null);
        assertEquals("changed 403 -1", runUntilHeard("refused", 1));
    }

    @Test
    public void notVerifiedYetIsCheckedAgainEveryThreeSeconds() throws Exception {
        VerifyRoutes.answer("later", 100, 0);
        verify("later", null);
        awaitRequests("later", 1);
        // 2.9 s of looper time is short of the 3 s delay; the 200 ms sleep gives any early retry
        // time to reach the server before the count is checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2900));
        Thread.sleep(200);
        assertEquals(1, requests("later").size());
        // The reply is changed before the last 100 ms completes the delay, so the retry gets code
        // 200.
        VerifyRoutes.answer("later", 200, 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        // The retry is the second request, hence counting from 2.
        assertEquals("finish 200 0", runUntilHeard("later", 2));
        assertEquals(2, requests("later").size());
    }

    @Test
    public void notVerifiedWithinTheTimeoutFinishesAsTimedOut() throws Exception {
        // The timeout runs on the wall clock from the order's local time (whole seconds).
        PurchaseVerifier.getInstance().setMode(5);
        VerifyRoutes.answer("never", 100, 0);
        long start = System.currentTimeMillis();
        verify("never", null);
        // A timed-out order finishes with state 200 and purchase state 2; since the looper clock
        // moves in 3 s steps but the timeout follows the wall clock, the loop keeps releasing
        // retries until real time passes, giving more than one second and at least two requests.
        assertEquals("finish 200 2", runUntilHeard("never", 1));
        assertTrue(System.currentTimeMillis() - start > 1000);
        assertTrue(requests("never").size() >= 2);
    }

    @Test
    public void notesAreCutToFiftyCharacters() throws Exception {
        String fifty = "12345678901234567890123456789012345678901234567890";
        // The notes go out as the order's expandInfo; runUntilHeard here only drains the callback.
        verify("note50", fifty);
        runUntilHeard("note50", 1);
        assertEquals(fifty, requests("note50").get(0).getString("expandInfo"));
        // Sixty characters are cut back to the first fifty.
        verify("note60", fifty + "abcdefghij");
        runUntilHeard("note60", 1);
        assertEquals(fifty, requests("note60").get(0).getString("expandInfo"));
    }
}
