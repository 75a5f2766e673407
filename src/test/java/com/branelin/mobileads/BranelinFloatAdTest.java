/*
 * Drives the floating ad end to end under Robolectric against a local BranelinAdServer, recording
 * each listener callback as a string in one shared list. A test builds an ad with newAd and calls
 * loadAd. It then uses await to let the background request finish and its callbacks reach the main
 * looper before reading the list. The ad view is looked up among the content view's children, and
 * creative navigation is simulated by calling the web view client directly. Location settings on
 * Branelin are static, so tearDown restores them for the next test.
 */
package com.branelin.mobileads;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.branelin.common.Branelin;
import com.branelin.common.CloseableLayout;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.BranelinAdServer;

@RunWith(RobolectricTestRunner.class)
public class BranelinFloatAdTest {
    private HttpServer server;
    private String serverUrl;
    private Activity activity;
    /**
     * Filled in callback order by the listener from newAd; tests assert on positions and size, so
     * it may only grow through that listener or be emptied with an explicit clear.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back on the next line to build
        // the URL.
        server = BranelinAdServer.start(0);
        serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        // The ad request endpoint is read from this property, so it must be set before any loadAd.
        System.setProperty("branelin.adserver", serverUrl + "/ad");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("branelin.adserver");
        // These setters change process-wide state; without the reset, a test that switches to
        // TRUNCATED or DISABLED would change the location sent by later tests.
        Branelin.setLocationAwareness(Branelin.LocationAwareness.NORMAL);
        Branelin.setLocationPrecision(6);
    }

    private BranelinFloatAd newAd(String bannerId) {
        BranelinFloatAd ad = new BranelinFloatAd(activity, bannerId);
        ad.setFloatAdListener(new BranelinFloatAd.FloatAdListener() {
            public void onFloatAdDismissed(BranelinFloatAd a) { events.add("dismissed"); }
            public void onFloatAdClicked(BranelinFloatAd a) { events.add("clicked"); }
            public void onFloatAdFailed(BranelinFloatAd a, BranelinErrorCode code) { events.add("failed " + code.name()); }
            public void onFloatAdLoaded(BranelinFloatAd a) { events.add("loaded"); }
            public void onFloatAdShown(BranelinFloatAd a) { events.add("shown"); }
            public void onFloatAdExpanded(BranelinFloatAd a) { events.add("expanded"); }
            public void onFloatAdCollapsed(BranelinFloatAd a) { events.add("collapsed"); }
        });
        return ad;
    }

    // Waits (bounded) for the request thread, running the main looper meanwhile.
    private void await(int eventCount) throws InterruptedException {
        // Runs at most 400 rounds of 25 ms, about 10 seconds, and stops early once enough events
        // arrived; idling the main looper each round runs the callbacks the request thread posted
        // there. The assert shows the whole list when the count is off, too many as well as too
        // few.
        for (int i = 0; i < 400 && events.size() < eventCount; i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(events.toString(), eventCount, events.size());
    }

    private ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    private BranelinView adView() {
        // Returns the first BranelinView that is a direct child of the content view, or null once
        // the ad view has been removed.
        for (int i = 0; i < content().getChildCount(); i++) {
            if (content().getChildAt(i) instanceof BranelinView) {
                return (BranelinView) content().getChildAt(i);
            }
        }
        return null;
    }

    // The creative navigating inside its web view.
    private static void creative(WebView webView, String url) {
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    @Test
    @Config(qualifiers = "w360dp")
    public void floatAdLoadsShowsClicksExpandsCollapsesAndCloses() throws Exception {
        BranelinFloatAd ad = newAd("banner-7");
        ad.setKeywords("coffee");
        Location location = new Location("app");
        location.setLatitude(25.0339);
        location.setLongitude(121.5645);
        ad.setLocation(location);
        ad.loadAd();
        await(1);
        assertEquals("loaded", events.get(0));
        BranelinView view = adView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        // Integer arithmetic: 360 * 180 = 64800, and 64800 / 320 = 202.5, truncated to 202.
        assertEquals(202, params.height); // a 360 px wide screen: 360 * 180 / 320
        assertEquals(Gravity.BOTTOM | Gravity.CENTER, params.gravity);
        WebView webView = (WebView) view.getChildAt(0);
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        // The server builds the creative from the banner id, keywords and location it received, so
        // this proves all three went into the request.
        assertTrue(html, html.contains("Ad banner-7 about coffee near 25.0339,121.5645"));

        // ready is what produces the shown event; a plain link is opened in a new activity with
        // the URL as its data, and it also reports clicked.
        creative(webView, "branelin://ready");
        creative(webView, serverUrl + "/click?id=banner-7");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(serverUrl + "/click?id=banner-7", opened.getDataString());

        // Expanding moves the same web view into a CloseableLayout added as the content view's
        // last, topmost child; the close button returns it to the original ad view and detaches
        // the layout.
        creative(webView, "branelin://expand");
        View top = content().getChildAt(content().getChildCount() - 1);
        assertTrue(top instanceof CloseableLayout);
        assertSame(top, webView.getParent());
        ((CloseableLayout) top).getChildAt(1).performClick(); // the close button
        assertSame(view, webView.getParent());
        assertFalse(top.isAttachedToWindow());

        // exit reports dismissed and removes the ad view, which is why adView returns null
        // afterwards.
        creative(webView, "branelin://exit");
        assertEquals(Arrays.asList("loaded", "shown", "clicked", "expanded", "collapsed", "dismissed"), events);
        assertNull(adView());
        ad.destroy();
    }

    @Test
    public void failedLoadsAndCallsAfterDestroy() throws Exception {
        BranelinFloatAd ad = newAd(null); // no banner id is sent, and the server has no ad without one
        ad.loadAd();
        await(1);
        assertEquals("failed NO_FILL", events.get(0));
        assertEquals(1, adView().getLayoutParams().height); // kept attached but hidden
        // closeAd on an ad that failed to load still reports dismissed.
        ad.closeAd();
        assertEquals("dismissed", events.get(1));

        // With the server stopped the request cannot connect, reported as NETWORK_FAILURE;
        // await(3) counts the two earlier events as well.
        server.stop(0);
        ad.loadAd();
        await(3);
        assertEquals("failed NETWORK_FAILURE", events.get(2));
        ad.destroy();

        // An answer that arrives after destroy is dropped; later calls throw, destroy again is harmless.
        setUp();
        BranelinFloatAd late = newAd("banner-8");
        late.loadAd();
        // destroy right after loadAd, before the answer can arrive.
        late.destroy();
        // Gives the request time to finish, then runs anything it posted; the count staying at 3
        // and no ad view show that nothing was delivered.
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        assertEquals(3, events.size());
        assertNull(adView());
        // A second destroy does not throw, while loadAd and closeAd on a destroyed ad throw
        // IllegalStateException.
        late.destroy();
        assertThrows(IllegalStateException.class, late::loadAd);
        assertThrows(IllegalStateException.class, late::closeAd);
    }

    @Test
    public void requestLocationFollowsAwarenessAndPrecision() throws Exception {
        // With fine location granted and a GPS fix set, there is a device location to send when
        // the ad has none of its own.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(25.033964);
        gps.setLongitude(121.564468);
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
        // Setting 9 leaves the precision reading 6, the value tearDown restores, before 2 is set.
        Branelin.setLocationPrecision(9);
        assertEquals(6, Branelin.getLocationPrecision());
        Branelin.setLocationPrecision(2);

        // Under NORMAL awareness the precision is not applied, so all six decimals are sent
        // although precision is 2.
        assertTrue(loadedCreative(null).contains("near 25.033964,121.564468"));
        Branelin.setLocationAwareness(Branelin.LocationAwareness.TRUNCATED);
        // TRUNCATED cuts to the precision: 25.033964 becomes 25.03 and 121.564468 becomes 121.56.
        assertTrue(loadedCreative(null).contains("near 25.03,121.56"));
        Location app = new Location("app"); // the app's own location is cut the same way
        app.setLatitude(22.6278999);
        app.setLongitude(120.2999);
        Branelin.setLocationPrecision(3);
        // Cut, not rounded: 22.6278999 gives 22.627 and 120.2999 gives 120.299, where rounding
        // would give 22.628 and 120.300.
        assertTrue(loadedCreative(app).contains("near 22.627,120.299"));
        Branelin.setLocationAwareness(Branelin.LocationAwareness.DISABLED);
        // DISABLED drops the location even when the app supplies one.
        assertFalse(loadedCreative(app).contains("near"));
    }

    /**
     * Clears events so await(1) counts only this ad's load, reads the creative HTML from the ad's
     * web view, and destroys the ad before the next load.
     */
    private String loadedCreative(Location appLocation) throws InterruptedException {
        events.clear();
        BranelinFloatAd ad = newAd("banner-10");
        ad.setLocation(appLocation);
        ad.loadAd();
        await(1);
        String html = shadowOf((WebView) adView().getChildAt(0)).getLastLoadDataWithBaseURL().data;
        ad.destroy();
        return html;
    }
}
