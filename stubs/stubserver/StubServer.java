// Stand-in for the servers the app calls (the SDK host, the certificate host, the log service,
// the order-verify server and the referrer ad server): one small HTTP server on 127.0.0.1.
// start() also maps every https URL of the JVM onto it, keeping the original host in the
// X-Stub-Host header, so the code's fixed hosts reach it through this setting alone.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StubServer {

    /** Answers one request; null gives 404. */
    public interface Route {
        Reply handle(Received request) throws IOException;
    }

    public static final class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply text(String text) {
            return new Reply(200, "text/plain; charset=utf-8", bytes(text));
        }
    }

    /** One request as the server received it. */
    public static final class Received {
        public String host;
        public String method;
        public String path;
        public String query;
        public final Map<String, String> headers = new HashMap<>();
        public byte[] body;
        public String remoteAddress;

        public String bodyText() {
            return new String(body, java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    public static final String HOST_HEADER = "X-Stub-Host";

    private static final List<String[]> keys = new ArrayList<>();
    private static final List<Route> routes = new ArrayList<>();
    private static final List<Received> received = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    private StubServer() {
    }

    /** Starts the server once and maps https onto it; returns its port. */
    public static synchronized int start() throws IOException {
        if (server != null) {
            return server.getAddress().getPort();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", StubServer::serve);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        SdkHostRoutes.register();
        VerifyRoutes.register();
        LogRoutes.register();
        ReferrerRoutes.register();
        mapHttps(server.getAddress().getPort());
        return server.getAddress().getPort();
    }

    /**
     * Routes requests whose host ends with hostSuffix ("" for any) and whose path starts with
     * pathPrefix. Later routes are tried first.
     */
    public static synchronized void route(String hostSuffix, String pathPrefix, Route route) {
        keys.add(0, new String[]{hostSuffix, pathPrefix});
        routes.add(0, route);
    }

    /** Every request received so far, oldest first. */
    public static List<Received> received() {
        return Collections.unmodifiableList(new ArrayList<>(received));
    }

    public static void clearReceived() {
        received.clear();
    }

    public static byte[] bytes(String s) {
        return s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    private static void serve(HttpExchange ex) throws IOException {
        Received r = new Received();
        r.host = ex.getRequestHeaders().getFirst(HOST_HEADER);
        // A request that did not come through the https mapping has no X-Stub-Host header and gets
        // host "", so only a route with suffix "" can match it.
        if (r.host == null) {
            r.host = "";
        }
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        r.query = ex.getRequestURI().getRawQuery();
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            r.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
        }
        r.body = readAll(ex.getRequestBody());
        r.remoteAddress = ex.getRemoteAddress().getAddress().getHostAddress();
        received.add(r);
        Reply reply = null;
        try {
            Route route = find(r);
            reply = route == null ? null : route.handle(r);
        } catch (RuntimeException e) {
            reply = new Reply(500, "text/plain", bytes(String.valueOf(e)));
        }
        if (reply == null) {
            reply = new Reply(404, "text/plain", bytes("not found"));
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static synchronized Route find(Received r) {
        for (int i = 0; i < routes.size(); i++) {
            String[] k = keys.get(i);
            if (r.host.endsWith(k[0]) && r.path.startsWith(k[1])) {
                return routes.get(i);
            }
        }
        return null;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The JVM-level mapping: https://host/path?q opens http://127.0.0.1:port/path?q. */
    private static void mapHttps(final int port) {
        boolean installed = System.getProperty("stubserver.mapped") != null;
        System.setProperty("stubserver.mapped", String.valueOf(port));
        // URL.setURLStreamHandlerFactory may be set only once per JVM and throws an Error on a
        // second call, so if the factory is already installed, only the port property it reads is
        // updated.
        if (installed) {
            return;
        }
        // Every https URL opened in the JVM goes to the loopback server over plain HTTP, unlike a
        // real https connection. No TLS handshake or certificate check happens, and the original
        // host travels only in X-Stub-Host.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                int to = Integer.parseInt(System.getProperty("stubserver.mapped"));
                URLConnection c = new URL("http", "127.0.0.1", to, u.getFile()).openConnection();
                c.setRequestProperty(HOST_HEADER, u.getHost());
                return c;
            }
        });
    }
}
