// Part of the local stand-in server (see StubServer): the order-verify server (hosts under
// verify.example, as DeviceInfo's URLs name them). A post carries {"sign": <order JSON, encoded>};
// the reply is {"code": .., "msg": .., "data": {"orderId", "purchaseToken", "purchaseState"}},
// encoded the same way. The encoding is the verify protocol's own, which SignUtil.decrypt reverses:
// Base64 of the UTF-8 text. Every order is answered unpaid (code 200, purchaseState 1) unless a
// test's own call to answer() set another reply for its product.
package stubserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class VerifyRoutes {
    private static final Map<String, int[]> answers = new ConcurrentHashMap<>();

    private VerifyRoutes() {
    }

    /** A test's own call: later orders of this product get this code and purchaseState (0 paid). */
    public static void answer(String productId, int code, int purchaseState) {
        answers.put(productId, new int[]{code, purchaseState});
    }

    /** Forgets every answer() set, so each test starts with unpaid replies. */
    public static void reset() {
        answers.clear();
    }

    static void register() {
        StubServer.route("verify.example", "/", VerifyRoutes::verify);
    }

    static StubServer.Reply verify(StubServer.Received request) {
        try {
            String sign = new JSONObject(request.bodyText()).getString("sign");
            JSONObject order = new JSONObject(new String(Base64.getMimeDecoder().decode(sign), StandardCharsets.UTF_8));
            String product = order.has("productId") ? order.getString("productId") : order.getString("subscriptionId");
            int[] answer = answers.containsKey(product) ? answers.get(product) : new int[]{200, 1};
            JSONObject reply = new JSONObject().put("code", answer[0]);
            if (answer[0] == 200) {
                reply.put("msg", "ok").put("data", new JSONObject().put("orderId", order.optString("orderId"))
                        .put("purchaseToken", order.getString("purchaseToken")).put("purchaseState", answer[1]));
            } else {
                reply.put("msg", answer[0] == 100 ? "not verified yet" : "verify failed");
            }
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            return StubServer.Reply.text(Base64.getEncoder().encodeToString(body));
        } catch (JSONException e) {
            return new StubServer.Reply(400, "text/plain", StubServer.bytes(String.valueOf(e)));
        }
    }
}
