// Stand-in for the Velsavia ad server (banner and native ads, click and impression tracking), JDK only.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the Velsavia ad server on 127.0.0.1. The SDK POSTs its query as JSON:
 * POST /ad answers a banner (headers X-Ad-Type, X-Width, X-Height, X-Click-Url, X-Imp-Url,
 * X-Refresh-Time = the request's "ri" or 30 seconds; the HTML names the ad unit), POST /native a
 * native ad as JSON whose texts and image URLs are built from the ad unit. The ad unit picks the
 * answer: "warmup" (X-Warmup: 1), "clear" and "nofill" (X-Ad-Type: clear, no ads), "status-NNN"
 * (HTTP NNN), "failover" (no markup and an X-Failover-Url once); native: "nofill" or empty give 204. GET /img?w=&h= is a
 * PNG of that size; /click, /imp, /landing and /verify.js answer 200. Every request is kept in
 * REQUESTS as "METHOD path?query body". Run: java stubs/server/VelsaviaAdServer.java PORT
 */
public class VelsaviaAdServer {

    public static final List<String> REQUESTS = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Velsavia ad server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, String base) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        REQUESTS.add(exchange.getRequestMethod() + " " + path + (query != null ? "?" + query : "") + " " + body);
        String id = field(body, "id");
        if (path.equals("/ad")) {
            banner(exchange, base, id == null ? "" : id, body);
        } else if (path.equals("/native")) {
            nativeAd(exchange, base, id == null ? "" : id);
        } else if (path.equals("/img")) {
            int w = Integer.parseInt(param(query, "w", "1"));
            int h = Integer.parseInt(param(query, "h", "1"));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", png);
            send(exchange, 200, "image/png", png.toByteArray());
        } else {
            send(exchange, 200, "text/plain", new byte[0]);
        }
    }

    private static void banner(HttpExchange exchange, String base, String id, String body) throws IOException {
        String unit = enc(id);
        exchange.getResponseHeaders().add("X-Refresh-Time", field(body, "ri") != null ? field(body, "ri") : "30");
        if (id.startsWith("status-")) {
            send(exchange, Integer.parseInt(id.substring(7)), "text/plain", id.getBytes(StandardCharsets.UTF_8));
        } else if (id.equals("warmup")) {
            exchange.getResponseHeaders().add("X-Warmup", "1");
            send(exchange, 200, "text/html", new byte[0]);
        } else if (id.equals("clear") || id.equals("nofill")) {
            exchange.getResponseHeaders().add("X-Ad-Type", "clear");
            send(exchange, 200, "text/html", new byte[0]);
        } else if (id.equals("failover")) {
            exchange.getResponseHeaders().add("X-Ad-Type", "html");
            if (field(body, "try") == null) {
                exchange.getResponseHeaders().add("X-Failover-Url", base + "ad?id=failover&try=2");
            }
            send(exchange, 200, "text/html", new byte[0]);
        } else {
            exchange.getResponseHeaders().add("X-Ad-Type", "html");
            exchange.getResponseHeaders().add("X-Width", "320");
            exchange.getResponseHeaders().add("X-Height", "50");
            exchange.getResponseHeaders().add("X-Click-Url", base + "click?id=" + unit);
            exchange.getResponseHeaders().add("X-Imp-Url", base + "imp?id=" + unit);
            String html = "<a href=\"" + base + "landing?id=" + unit + "\">Ad for " + escape(id) + "</a>";
            send(exchange, 200, "text/html", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void nativeAd(HttpExchange exchange, String base, String id) throws IOException {
        if (id.isEmpty() || id.equals("nofill")) {
            send(exchange, 204, "application/json", new byte[0]);
            return;
        }
        String unit = enc(id);
        String json = "{\"title\":" + quote("Title of " + id) + ",\"sponsor\":" + quote("Sponsor of " + id)
                + ",\"desc\":" + quote("Description of " + id) + ",\"cta\":\"Open\",\"sponsored_label\":\"Sponsored\""
                + ",\"main_image\":\"" + base + "img?w=120&h=60&id=" + unit + "\""
                + ",\"icon_image\":\"" + base + "img?w=20&h=20&id=" + unit + "\""
                + ",\"click_url\":\"" + base + "click?id=" + unit + "\""
                + ",\"clickthrough_url\":\"" + base + "landing?id=" + unit + "\""
                + ",\"imp_url\":\"" + base + "imp?id=" + unit + "\""
                + ",\"vendor_key\":\"velsavia-verify\",\"verification_url\":\"" + base + "verify.js\""
                + ",\"verification_params\":" + quote("unit=" + id) + "}";
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** A string value of the flat JSON query. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\") : null;
    }

    private static String param(String query, String key, String fallback) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(key + "=")) {
                return pair.substring(key.length() + 1);
            }
        }
        return fallback;
    }

    private static String enc(String value) {
        return java.net.URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, status == 204 || body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
