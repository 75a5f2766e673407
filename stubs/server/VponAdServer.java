// Stand-in for the Vpon ad server (ad request, creative page, mraid.js, OM script, video page), JDK only.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Stand-in for the Vpon ad server on 127.0.0.1 (the SDK reaches it when the system property
 * vpon.adserver is http://127.0.0.1:PORT). GET /api/ad?unit=&format=&app=&kw= answers the ad as
 * JSON built from the request: format "na" a native ad (title and body naming the unit, icon and
 * cover images, a "video" URL when the keywords hold "video", whose "om" parameter names one
 * native video verification of the unit), any other format a full-screen ad
 * whose "banner" is /creative?unit= with the app's store page as its landing, and /imp and /click
 * tracking URLs. An empty unit gets 204 (no fill). GET /creative is the ad's HTML page (it loads
 * mraid.js); /sdk/a-mraid3.js the MRAID script, /om/omsdk-latest.js the OM service script,
 * /tpl/nativead-video-tpl-v2.html the native video page, /img/NAME.png a small PNG; /imp, /click
 * and /video answer 200. Every request is kept in REQUESTS as "path?query".
 * Run: java stubs/server/VponAdServer.java PORT
 */
public class VponAdServer {

    public static final List<String> REQUESTS = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Vpon ad server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, "http://127.0.0.1:" + server.getAddress().getPort());
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, String base) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        REQUESTS.add(path + (query != null ? "?" + query : ""));
        Map<String, String> params = params(query);
        String unit = params.getOrDefault("unit", "");
        switch (path) {
            case "/api/ad":
                if (unit.isEmpty()) {
                    send(exchange, 204, "text/plain", new byte[0]);
                } else if ("na".equals(params.get("format"))) {
                    String video = params.getOrDefault("kw", "").contains("video")
                            ? ",\"video\":\"" + base + "/video?unit=" + enc(unit) + "&om=" + enc("{\"t\":\"nv\",\"v\":[{\"k\":"
                            + "\"vpon-verify\",\"p\":\"unit=" + enc(unit) + "\",\"u\":[\"" + base + "/verify.js\"]}]}") + "\"" : "";
                    text(exchange, "application/json", "{\"title\":\"Ad for " + unit + "\",\"body\":\"Native ad of unit "
                            + unit + "\",\"icon\":\"" + base + "/img/icon.png\",\"cover\":\"" + base + "/img/cover.png\"" + video + "}");
                } else {
                    String app = params.getOrDefault("app", "");
                    String landing = "https://play.google.com/store/apps/details?id=" + app.substring(app.indexOf("android.") + 8);
                    text(exchange, "application/json", "{\"banner\":\"" + base + "/creative?unit=" + enc(unit) + "&landing="
                            + enc(landing) + "\",\"impression\":\"" + base + "/imp?unit=" + enc(unit) + "\",\"click\":\"" + base
                            + "/click?unit=" + enc(unit) + "\",\"landing\":\"" + landing + "\",\"bid\":\"bid-" + unit
                            + "\",\"reqId\":\"" + UUID.randomUUID() + "\"}");
                }
                break;
            case "/creative":
                text(exchange, "text/html", "<!DOCTYPE html><html><head><script src=\"mraid.js\"></script></head><body>"
                        + "<a href=\"#\" onclick=\"mraid.open('" + params.getOrDefault("landing", "") + "')\">Ad of unit "
                        + unit + "</a></body></html>");
                break;
            case "/sdk/a-mraid3.js":
                text(exchange, "application/javascript", "window.mraid = { getState: function () { return 'default'; },"
                        + " open: function (url) { VponNative.open(url); }, close: function () { VponNative.close(); } };"
                        + " window._internal_android = { onDeviceReady: function () {} };");
                break;
            case "/om/omsdk-latest.js":
                text(exchange, "application/javascript", "window.omidSessionEvents = [];");
                break;
            case "/tpl/nativead-video-tpl-v2.html":
                text(exchange, "text/html", "<!DOCTYPE html><html><body><video id=\"vpon_video\" playsinline></video>"
                        + "<script>window._internal_video = { play: function () { vpon_video.play(); } };</script></body></html>");
                break;
            default:
                if (path.startsWith("/img/")) {
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
                    send(exchange, 200, "image/png", png.toByteArray());
                } else if (path.equals("/imp") || path.equals("/click") || path.equals("/video")) {
                    text(exchange, "text/plain", "ok");
                } else {
                    send(exchange, 404, "text/plain", new byte[0]);
                }
        }
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static void text(HttpExchange exchange, String type, String body) throws IOException {
        send(exchange, 200, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
