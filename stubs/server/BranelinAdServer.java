// Stands in for the Branelin ad server that BranelinView asks for ads (system property
// branelin.adserver, e.g. http://127.0.0.1:PORT/ad). GET /ad?id=&size=WxH&q=&ll=&v= answers a
// creative built from the request, 204 (no fill) without an id; /click is the creative's
// click-through page. Run: java stubs/server/BranelinAdServer.java PORT
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class BranelinAdServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Branelin ad server on http://127.0.0.1:" + server.getAddress().getPort() + "/ad");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ad", BranelinAdServer::ad);
        server.createContext("/click", exchange -> {
            String id = query(exchange).getOrDefault("id", "");
            send(exchange, 200, "<html><body>Advertiser page for ad " + escape(id) + "</body></html>");
        });
        server.start();
        return server;
    }

    private static void ad(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange);
        String id = q.getOrDefault("id", "");
        if (id.isEmpty()) {
            send(exchange, 204, null);
            return;
        }
        String[] size = q.getOrDefault("size", "320x50").split("x");
        String where = q.containsKey("ll") ? " near " + escape(q.get("ll")) : "";
        String about = q.containsKey("q") ? " about " + escape(q.get("q")) : "";
        String click = "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/click?id=" + escape(id);
        send(exchange, 200, "<!DOCTYPE html><html><body style=\"margin:0\">"
                + "<div style=\"width:" + escape(size[0]) + "px;height:" + escape(size[size.length - 1]) + "px\">"
                + "<a href=\"" + click + "\">Ad " + escape(id) + about + where + "</a>"
                + "<button onclick=\"location.href='branelin://expand'\">More</button>"
                + "<button onclick=\"location.href='branelin://collapse'\">Less</button>"
                + "<button onclick=\"location.href='branelin://exit'\">Close</button></div>"
                + "<script>location.href='branelin://ready'</script></body></html>");
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> result = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
