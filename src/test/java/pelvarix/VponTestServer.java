/*
 * Starts the ad server once per test process and points the SDK at it through the vpon.adserver
 * system property. await checks a condition while pumping the Robolectric main looper. request
 * builds fixed sub-resource requests for WebView clients.
 */
package pelvarix;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import com.sun.net.httpserver.HttpServer;

import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.server.VponAdServer;

/** The ad server stand-in shared by the Vpon tests, and a bounded wait on the main looper. */
final class VponTestServer {
    static String base;

    /**
     * Synchronized so that concurrent first calls start only one server. Port 0 lets the system
     * pick a free port, which is read back for the base URL. The property is set on every call,
     * not only the first.
     */
    static synchronized String start() throws Exception {
        if (base == null) {
            HttpServer server = VponAdServer.start(0);
            base = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        System.setProperty("vpon.adserver", base);
        return base;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        // Each round runs queued main-thread work so that posted callbacks can run, then sleeps 20
        // ms, for at most 8 seconds or about 400 rounds.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle and check after the deadline; if the condition is still false, the wait
        // fails with an AssertionError.
        shadowOf(Looper.getMainLooper()).idle();
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** A sub-resource request of the page, as the web engine hands it to the client. */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
