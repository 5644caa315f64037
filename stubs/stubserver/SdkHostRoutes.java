// Part of the local stand-in server (see StubServer): the routes it serves for the SDK's host
// (hosts under the server domain, by default *.sdk-host.example, and the test config host
// *.sdk-test.example):
//   geo.<domain>/g, g.<domain>/g   geo reply (biz.Geo.Response) from the caller's address; country,
//                                  area code and EU flag come from the system properties
//                                  stubserver.geo.cty, stubserver.geo.code, stubserver.geo.eu
//   cfg.<domain>/cfg               cloud config: data/config.json (data/config-test.json on the
//                                  test host), encoded with the request's appkey
//   cfg.<domain>/appinfo           app infos: data/appinfo.json, encoded with "synseed"
//   img.<domain>/res/gdpr/...      the policy page, plain HTML
//   img.<domain>/...               any image: a plain 1x1 PNG placeholder
// The encoding is the config protocol's transport encoding that LocalUtils.decode reverses:
// Base64 of the UTF-8 text XORed byte by byte with the UTF-8 key bytes.
// Data files are read from the folder in stubserver.data (default stubs/stubserver/data).
package stubserver;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

final class SdkHostRoutes {
    static final String[] HOSTS = {"sdk-host.example", "sdk-test.example"};

    /** A 1x1 white PNG. */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4//8/AAX+Av4N70a4AAAAAElFTkSuQmCC");

    private SdkHostRoutes() {
    }

    static void register() {
        for (final String host : HOSTS) {
            StubServer.route(host, "/g", SdkHostRoutes::geo);
            StubServer.route(host, "/cfg", r -> data(host.startsWith("sdk-test") ? "config-test.json" : "config.json",
                    param(r.query, "appkey")));
            StubServer.route(host, "/appinfo", r -> data("appinfo.json", "synseed"));
            StubServer.route(host, "/res/", r -> new StubServer.Reply(200, "image/png", PNG));
            StubServer.route(host, "/res/gdpr/", r -> new StubServer.Reply(200, "text/html; charset=utf-8",
                    StubServer.bytes("<html><body><h1>Privacy policy</h1><p>Stand-in policy page.</p></body></html>")));
        }
    }

    static StubServer.Reply geo(StubServer.Received r) {
        String ip = r.remoteAddress;
        biz.Geo.Response geo = biz.Geo.Response.newBuilder()
                .setCty(System.getProperty("stubserver.geo.cty", "us"))
                .setCode(System.getProperty("stubserver.geo.code", "1"))
                .setIP(ip)
                .setIpfeature(ip.contains(":") ? "ipv6" : "ipv4")
                .setIsEu(Integer.parseInt(System.getProperty("stubserver.geo.eu", "0")))
                .build();
        return new StubServer.Reply(200, "application/x-protobuf", geo.toByteArray());
    }

    static StubServer.Reply data(String name, String key) throws IOException {
        File dir = new File(System.getProperty("stubserver.data", "stubs/stubserver/data"));
        String text = new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
        return StubServer.Reply.text(encode(text, key));
    }

    /** The reverse of LocalUtils.decode. */
    static String encode(String text, String key) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        byte[] k = key == null ? new byte[0] : key.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; k.length > 0 && i < bytes.length; i++) {
            bytes[i] ^= k[i % k.length];
        }
        return Base64.getEncoder().encodeToString(bytes);
    }

    static String param(String query, String name) throws IOException {
        for (String kv : query == null ? new String[0] : query.split("&")) {
            if (kv.startsWith(name + "=")) {
                return URLDecoder.decode(kv.substring(name.length() + 1), "UTF-8");
            }
        }
        return null;
    }
}
