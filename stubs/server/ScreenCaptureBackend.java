// Stand-in for the app's backend (RegToken.ashx, UuidSetting.ashx), JDK only.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's backend (RegToken.ashx, UuidSetting.ashx) on 127.0.0.1. It keeps what
 * each device sent, newest last, and answers "OK" as the app expects.
 * Start: java stubs/server/ScreenCaptureBackend.java PORT
 */
public class ScreenCaptureBackend {

    /** Query parameters of each RegToken.ashx call: b token, c unique ID, d platform, e Android ID. */
    public static final List<Map<String, String>> TOKENS = new CopyOnWriteArrayList<>();
    /** Query parameters of each UuidSetting.ashx call: b unique ID, d-i switches, j GUID, k taps. */
    public static final List<Map<String, String>> SETTINGS = new CopyOnWriteArrayList<>();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/RegToken.ashx", exchange -> keep(exchange, TOKENS, "b"));
        server.createContext("/UuidSetting.ashx", exchange -> keep(exchange, SETTINGS, "b"));
        server.start();
        return server;
    }

    private static void keep(HttpExchange exchange, List<Map<String, String>> store, String deviceKey)
            throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        int status = query.getOrDefault(deviceKey, "").isEmpty() ? 400 : 200;
        if (status == 200) {
            store.add(query);
            System.out.println(exchange.getRequestURI().getPath() + " " + query);
        }
        byte[] body = (status == 200 ? "OK" : "missing " + deviceKey).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("ScreenCaptureBackend on http://127.0.0.1:" + port + "/");
    }
}
