/*
 * Tests the interstitial life cycle against the stub server, with the test acting as the web
 * engine. A helper wires a controller, an ad and callbacks the way the public load does. The test
 * then calls the WebViewClient methods the page would trigger. Every callback appends a short
 * string to events, so each test compares that list to an expected sequence of loads, failures,
 * shows and dismissals.
 */
package pelvarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrerio.ads.R;
import com.evrerio.ads.VponAdActivity;
import com.evrerio.ads.VponAdRequest;
import com.evrerio.ads.VponFullScreenContentCallback;
import com.evrerio.ads.VponInterstitialAd;
import com.evrerio.ads.VponInterstitialAdLoadCallback;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.VponAdServer;

@RunWith(RobolectricTestRunner.class)
public class VponInterstitialTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by every callback; a test clears it between loads.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private VponInterstitialController controller;
    private VponInterstitialAd ad;

    @Before
    public void setUp() throws Exception {
        VponTestServer.start();
    }

    /** What VponInterstitialAd.load does, keeping the controller so the test can act as the web engine. */
    private void load(String unit) throws Exception {
        controller = new VponInterstitialController(app, unit);
        ad = new VponInterstitialAd(controller);
        // Records other if the callback receives a different ad object than the one built here.
        controller.setAdListener(new InterstitialAdListener(new VponInterstitialAdLoadCallback() {
            @Override public void onAdLoaded(VponInterstitialAd loaded) { events.add(loaded == ad ? "loaded" : "other"); }
            @Override public void onAdFailedToLoad(int errorCode) { events.add("failed " + errorCode); }
        }, ad, controller));
        ad.setFullScreenContentCallback(new VponFullScreenContentCallback() {
            @Override public void onAdFailedToShowFullScreenContent(int errorCode) { events.add("show failed " + errorCode); }
            @Override public void onAdShowedFullScreenContent() { events.add("showed"); }
            @Override public void onAdDismissedFullScreenContent() { events.add("dismissed"); }
        });
        // Starts the fetch with default request parameters.
        controller.loadAd(new VponAdRequest.Builder().build().getRequestParams(), new AdLoadListener(controller));
        // Returns once ad data has arrived or a callback has reported a failure, whichever comes
        // first.
        VponTestServer.await(() -> controller.getAdData() != null || !events.isEmpty());
    }

    private WebView page() {
        return (WebView) controller.getAdView();
    }

    private WebViewClient client() {
        return shadowOf(page()).getWebViewClient();
    }

    @Test
    public void loadsFromTheServerShowsOnceInTheActivityAndCloses() throws Exception {
        // The public entry point is called with a callback that overrides nothing; no assertion
        // below depends on it.
        VponInterstitialAd.load(app, "unit-check", new VponAdRequest.Builder().build(), new VponInterstitialAdLoadCallback() {});
        load("unit-p3");
        String url = shadowOf(page()).getLastLoadedUrl();
        assertEquals(controller.getAdData().getBannerUrl(), url);
        assertTrue(url, url.contains("/creative?unit=unit-p3"));
        // The page asks for mraid.js: the SDK serves the server's script and the ad is ready.
        android.webkit.WebResourceResponse mraid = client().shouldInterceptRequest(page(), VponTestServer.request(url.replaceAll("creative.*", "mraid.js")));
        assertTrue(new String(mraid.getData().readAllBytes()).contains("window.mraid"));
        assertTrue(controller.isLoaded());
        // Page start then finish is what turns the ready ad into the single loaded event.
        client().onPageStarted(page(), url, null);
        client().onPageFinished(page(), url);
        assertEquals(List.of("loaded"), events);
        // The page and the bridge get the server's request id, and tracking as limited (no ad id here).
        List<String> scripts = new ArrayList<>();
        // Runs queued tasks one at a time and captures the last evaluated script after each, since
        // a later evaluation overwrites the earlier one.
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            scripts.add(shadowOf(page()).getLastEvaluatedJavascript());
        }
        // UUID.fromString throws unless the request id is a well-formed UUID.
        String reqId = UUID.fromString(controller.getAdData().getRequestId()).toString();
        assertTrue(scripts.toString(), scripts.stream().anyMatch(js -> js.contains("setEnvFromNative(")
                && js.contains("\"limitAdTracking\":\"1\"") && js.contains("\"reqId\":\"" + reqId + "\"")));
        VponNativeBridgeImpl bridge = new VponNativeBridgeImpl(controller);
        assertEquals(reqId, bridge.getReqId());
        // The page gets limitAdTracking as the string 1, while the bridge gives it as a boolean
        // true.
        assertTrue(new JSONObject(bridge.getMraidEnvFromNative()).getBoolean("limitAdTracking"));

        // The second show fails with code 1 before the activity is set up, so its failure comes
        // before showed in events.
        ad.show();
        ad.show();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(VponAdActivity.class.getName(), intent.getComponent().getClassName());
        // showed is reported only once the ad activity is set up.
        ActivityController<VponAdActivity> activity = Robolectric.buildActivity(VponAdActivity.class, intent).setup();
        assertEquals(List.of("loaded", "show failed 1", "showed"), events);
        activity.get().findViewById(R.id.vpon_interstitial_default_close_btn).performClick();
        assertTrue(activity.get().isFinishing());
        assertEquals("dismissed", events.get(3));
        // The ad request for this unit carried format=mi.
        assertTrue(VponAdServer.REQUESTS.stream().anyMatch(r -> r.startsWith("/api/ad?unit=unit-p3&format=mi")));
    }

    @Test
    public void failedLoadsShowsWithoutAnAdAndPageErrors() throws Exception {
        // An empty unit fails the load with code 3; showing afterwards fails with code 0 since
        // there is no ad.
        load("");
        assertEquals(List.of("failed 3"), events);
        ad.show();
        assertEquals("show failed 0", events.get(1));

        events.clear();
        load("unit-error");
        String url = shadowOf(page()).getLastLoadedUrl();
        // A page error after the data arrived fails the load with code 2, while the ad data stays
        // set.
        client().onReceivedError(page(), -2, "host lookup", url);
        assertEquals(List.of("failed 2"), events);

        assertNotNull(controller.getAdData());

        // Two page starts in a row: only the later one's check reports the timeout, once.
        events.clear();
        load("unit-p3");
        // The container goes into a live activity's content before the pages start.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(controller.getContainer());
        client().onPageStarted(page(), "about:blank", null);
        // The first start is at 0 s and the second at 2 s. There is nothing by 4 s and one failure
        // by 9 s, so the later check fires between 2 and 7 s after its start and the earlier one
        // reports nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        client().onPageStarted(page(), shadowOf(page()).getLastLoadedUrl(), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of(), events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(List.of("failed 2"), events);

        // An activity started without a controller's key just finishes.
        assertTrue(Robolectric.buildActivity(VponAdActivity.class).setup().get().isFinishing());
    }
}
