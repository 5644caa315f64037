// Part of the local stand-in server (see StubServer): the statistics hosts.
//   cert.analytics.example/getcert_v2?appkey=..   the certificate host: a post signed with the
//       headers x-auth-nonce, x-auth-ts (seconds) and x-auth-sn = md5("nonce&ts&appkey") gets a
//       new access key pair as a biz.Token.ResponseV2; a bad signature gets 403.
//   <project>.<endpoint>/logstores/<store>        the log service: a post of a log group (JSON)
//       signed by the log client (x-log-keyid, x-log-signature = hex HMAC-SHA256 of the body under
//       the pair's secret) is kept in groups(); an unknown key or a bad signature gets 401
//       {"errorCode": "Unauthorized"}. A test's own call to fail() makes a store answer an error;
//       expireKeys() and issueEmptyKeys() stand for an expired token and an empty certificate.
package stubserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class LogRoutes {
    /** Issued access key ids and their secrets. */
    private static final Map<String, String> keys = new ConcurrentHashMap<>();
    /** Accepted groups: {store, group JSON}, oldest first. */
    private static final List<String[]> groups = new CopyOnWriteArrayList<>();
    private static final Map<String, Object[]> failures = new ConcurrentHashMap<>();
    private static volatile boolean emptyKeys;

    private LogRoutes() {
    }

    static void register() {
        StubServer.route("cert.analytics.example", "/getcert_v2", LogRoutes::cert);
        StubServer.route("", "/logstores/", LogRoutes::log);
    }

    /** The groups the log service accepted for this store, as JSON, oldest first. */
    public static List<String> groups(String store) {
        List<String> list = new ArrayList<>();
        for (String[] g : groups) {
            if (g[0].equals(store)) {
                list.add(g[1]);
            }
        }
        return list;
    }

    /** A test's own call: later posts to this store get this HTTP status and error code. */
    public static void fail(String store, int status, String errorCode) {
        failures.put(store, new Object[]{status, errorCode});
    }

    /** A test's own call: the access keys issued so far expire, as a token does. */
    public static void expireKeys() {
        keys.clear();
    }

    /** A test's own call: while set, the certificate host answers with an empty key pair. */
    public static void issueEmptyKeys(boolean empty) {
        emptyKeys = empty;
    }

    static StubServer.Reply cert(StubServer.Received r) {
        String nonce = r.headers.get("x-auth-nonce");
        String ts = r.headers.get("x-auth-ts");
        String appKey = r.query == null ? null : r.query.replaceFirst("^(.*&)?appkey=([^&]*).*$", "$2");
        if (nonce == null || ts == null || appKey == null
                || !hex(digest("MD5", null, nonce + "&" + ts + "&" + appKey)).equals(r.headers.get("x-auth-sn"))) {
            return new StubServer.Reply(403, "text/plain", StubServer.bytes("bad signature"));
        }
        if (emptyKeys) {
            return new StubServer.Reply(200, "application/x-protobuf", biz.Token.ResponseV2.newBuilder().build().toByteArray());
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        String secret = UUID.randomUUID().toString().replace("-", "");
        keys.put(id, secret);
        byte[] body = biz.Token.ResponseV2.newBuilder().setID(id).setSecret(secret).build().toByteArray();
        return new StubServer.Reply(200, "application/x-protobuf", body);
    }

    static StubServer.Reply log(StubServer.Received r) {
        String store = r.path.substring("/logstores/".length());
        String secret = keys.get(String.valueOf(r.headers.get("x-log-keyid")));
        if (secret == null || !hex(digest("HmacSHA256", secret, r.body)).equals(r.headers.get("x-log-signature"))) {
            return error(401, "Unauthorized", "unknown access key or bad signature");
        }
        Object[] failure = failures.get(store);
        if (failure != null) {
            return error((Integer) failure[0], (String) failure[1], "stand-in failure");
        }
        groups.add(new String[]{store, r.bodyText()});
        return new StubServer.Reply(200, "application/json", new byte[0]);
    }

    private static StubServer.Reply error(int status, String code, String message) {
        try {
            String json = new JSONObject().put("errorCode", code).put("errorMessage", message).toString();
            return new StubServer.Reply(status, "application/json", StubServer.bytes(json));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] digest(String algorithm, String key, Object data) {
        byte[] bytes = data instanceof byte[] ? (byte[]) data : ((String) data).getBytes(StandardCharsets.UTF_8);
        try {
            if (key == null) {
                return MessageDigest.getInstance(algorithm).digest(bytes);
            }
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
            return mac.doFinal(bytes);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
