/*
 * Drives the banner ad path under Robolectric against the local stub ad server. Each test builds a
 * Banner on a fresh activity, then calls loadAd or the controller directly. It then polls with
 * VelsaviaTestServer.waitFor until the server's recorded requests or the banner's children show
 * the outcome; waitFor idles the main looper up to 400 times with 25 ms sleeps. Requests are
 * matched by prefix in VelsaviaAdServer.REQUESTS, so setUp clears that list before every test to
 * keep counts per test. Refreshes and retries are triggered by advancing looper time with idleFor,
 * not by real waiting.
 */
package com.velsavia.mobileads;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;

import com.branelin.common.Branelin;
import com.velsavia.ucx.UcxConfig;
import com.velsavia.ucx.UcxErrorCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import stubs.server.VelsaviaAdServer;
import unnamed.DisplayUtils;

@RunWith(RobolectricTestRunner.class)
public class VelsaviaBannerTest {

    /**
     * Test banner that keeps the last code passed to onAdFailed so tests can wait on it; the field
     * stays null until a failure arrives.
     */
    static class Banner extends AdListener {
        UcxErrorCode failed;

        /**
         * A null adUnitId is passed through as is; two tests rely on that to check that nothing is
         * fetched.
         */
        Banner(Context context, String adUnitId) {
            super(context);
            setAdUnitId(adUnitId);
        }

        @Override
        protected void onAdFailed(UcxErrorCode errorCode) {
            failed = errorCode;
        }
    }

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Starts the stub server on first use and sets the velsavia.adserver property; later calls
        // only return the cached base URL.
        VelsaviaTestServer.base();
        VelsaviaAdServer.REQUESTS.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void bannerShowsTheAdTracksItAndRefreshes() throws Exception {
        Banner banner = new Banner(activity, "unit-v1");
        // Consent and a 45 s refresh are set before loadAd so they appear in the request body as
        // the gdpr, gdpr_consent and ri fields checked below.
        banner.getAdController().setConsentData(1, "TC-1", 2);
        banner.getAdController().setRefreshInterval(45);
        banner.loadAd();
        // One child means the ad's web view was added, which can only follow the server's answer.
        VelsaviaTestServer.waitFor(() -> banner.getChildCount() == 1);

        String request = VelsaviaTestServer.find("POST /ad ");
        assertTrue(request, request.contains("\"id\":\"unit-v1\"") && request.contains("\"gdpr\":\"1\"")
                && request.contains("\"gdpr_consent\":\"TC-1\"") && request.contains("\"ri\":\"45\""));
        AdWebView web = (AdWebView) banner.getChildAt(0);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals(UcxConfig.AD_BASE_URL, page.baseUrl);
        assertTrue(page.data.contains("Ad for unit-v1"));
        // The creative is laid out 320 dp wide, converted to pixels for the test activity's
        // density.
        assertEquals(DisplayUtils.dipsToPixels(320, activity), ((FrameLayout.LayoutParams) web.getLayoutParams()).width);
        // The impression ping is sent asynchronously, so it is polled for rather than asserted at
        // once.
        VelsaviaTestServer.waitFor(() -> VelsaviaTestServer.find("GET /imp?id=unit-v1") != null);

        // A click on the creative's link is tracked and opened.
        String landing = VelsaviaTestServer.base() + "landing?id=unit-v1";
        // Returning true means the client handles the link itself instead of letting the page
        // navigate.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, landing));
        VelsaviaTestServer.waitFor(() -> VelsaviaTestServer.find("GET /click?id=unit-v1") != null);
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(landing, opened.getDataString());

        // The answer's refresh time (the requested 45 s) reloads the ad.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(45));
        VelsaviaTestServer.waitFor(() -> VelsaviaTestServer.count("POST /ad ") == 2);
        banner.destroy();
    }

    @Test
    public void loadAdHandsBackTheRequestUrl() throws Exception {
        // The US privacy string is stored under this preference key and committed before loading,
        // so it ends up as us_privacy in the URL.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABUSPrivacy_String", "1YNN").commit();
        // The permission plus a last known GPS fix give the controller a location to report.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.033964);
        fix.setLongitude(121.564468);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // With truncated awareness and precision 2, the fix 25.033964, 121.564468 becomes 25.03
        // and 121.56, sent as ll=25.03%2C121.56 with the comma URL-encoded.
        Branelin.setLocationAwareness(Branelin.LocationAwareness.TRUNCATED);
        Branelin.setLocationPrecision(2);
        // These settings are static, so the finally block puts back NORMAL awareness and precision
        // 6 for the other tests.
        try {
            AdController controller = new Banner(activity, "unit-v2").getAdController();
            controller.setNonPersonalized(true);
            controller.setAdUnitTag("sports");
            AtomicReference<String> url = new AtomicReference<>();
            // This overload hands the built request URL to the callback; url stays null until the
            // callback runs.
            controller.loadAd(url::set);
            VelsaviaTestServer.waitFor(() -> url.get() != null);
            // The ad unit id is the first query parameter and npa the last one.
            assertTrue(url.get(), url.get().startsWith(UcxConfig.AD_BASE_URL + "ad?id=unit-v2&"));
            assertTrue(url.get(), url.get().contains("&us_privacy=1YNN&") && url.get().contains("&ll=25.03%2C121.56&")
                    && url.get().contains("&tag=sports&")
                    && url.get().endsWith("&npa=" + AdListener.NON_PERSONALIZED));
            // Nothing is fetched: handing back the URL is all loadAd does.
            assertNull(VelsaviaTestServer.find("POST /ad "));

            // A null ad unit hands back null and loads nothing.
            AdController noUnit = new AdController(activity, new Banner(activity, null));
            // Preset to a non-null marker so the assertion proves the callback ran with null
            // rather than never running.
            url.set("unset");
            noUnit.loadAd(url::set);
            assertNull(url.get());
        } finally {
            Branelin.setLocationAwareness(Branelin.LocationAwareness.NORMAL);
            Branelin.setLocationPrecision(6);
        }
    }

    @Test
    public void warmUpAndClearAnswersGiveNoFill() throws Exception {
        // Both unit ids make the stub answer without an ad; each must end in NO_FILL with no child
        // view added.
        for (String unit : new String[]{"warmup", "clear"}) {
            Banner banner = new Banner(activity, unit);
            banner.loadAd();
            VelsaviaTestServer.waitFor(() -> banner.failed != null);
            assertEquals(unit, UcxErrorCode.NO_FILL, banner.failed);
            assertEquals(0, banner.getChildCount());
        }
    }

    @Test
    public void serverErrorBacksOffTheRefreshTime() throws Exception {
        // This unit id makes the stub answer with a 404 status.
        Banner banner = new Banner(activity, "status-404");
        banner.loadAd();
        // Each server error stretches the refresh rate by half again: 90000 ms after the first
        // failure, then 90000 × 1.5 = 135000 ms after the retry fails.
        VelsaviaTestServer.waitFor(() -> banner.getAdController().getRefreshRate() == 90000);
        assertEquals(UcxErrorCode.SERVER_ERROR, banner.failed);
        // The retry comes after the refresh time; its failure backs off again.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        VelsaviaTestServer.waitFor(() -> banner.getAdController().getRefreshRate() == 135000);
        // Two requests: the first load and one retry.
        assertEquals(2, VelsaviaTestServer.count("POST /ad "));
        banner.destroy();
    }

    @Test
    public void failoverUrlIsTriedOnce() throws Exception {
        // The stub answers this unit with a failover URL; the failover request also gets no ad,
        // and the count of two shows no third request was made.
        Banner banner = new Banner(activity, "failover");
        banner.loadAd();
        VelsaviaTestServer.waitFor(() -> banner.failed != null);
        assertEquals(UcxErrorCode.NO_FILL, banner.failed);
        assertEquals(2, VelsaviaTestServer.count("POST /ad "));
        // The failover URL's query went as the JSON body of the second request.
        assertTrue(VelsaviaAdServer.REQUESTS.get(1).contains("\"try\":\"2\""));
    }

    @Test
    public void nullAdUnitLoadsNothingAndDestroyTwiceIsSafe() throws Exception {
        Banner banner = new Banner(activity, null);
        banner.loadAd();
        // The real sleep gives any background fetch time to start and the looper is drained before
        // checking that none reached the server.
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
        assertEquals(0, VelsaviaAdServer.REQUESTS.size());
        // A second destroy must not throw, and the controller still reports itself destroyed.
        banner.destroy();
        banner.destroy();
        assertTrue(banner.getAdController().isDestroyed());
    }

    @Test
    public void staleOrCancelledFetchIsNotDelivered() throws Exception {
        Banner banner = new Banner(activity, "unit-stale");
        String url = VelsaviaTestServer.base() + "ad?id=unit-stale";
        // Shared by both passes: the stale pass must leave it false, and the cancelled pass must
        // set it.
        boolean[] finished = new boolean[1];
        for (boolean stale : new boolean[]{true, false}) {
            AdLoadListener tracker = new AdLoadListener() {
                // Tracker stub: isCurrent answers false in the stale pass so the fetched answer is
                // dropped, and markFinished only records that it was called.
                public long getCurrentTimestamp() { return 0; }
                public boolean isCurrent(long timestamp) { return !stale; }
                public void markFinished(long timestamp) { finished[0] = true; }
            };
            // Built directly instead of through loadAd, so this tracker decides whether the result
            // counts.
            AdFetchTask task = new AdFetchTask(tracker, banner.getAdController(), null, 5000);
            if (!stale) {
                // Cancelled before execute: no request is sent, yet the tracker is still marked
                // finished.
                task.cancel(false);
            }
            task.execute(url);
            VelsaviaTestServer.waitFor(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
            assertEquals(!stale, finished[0]);
        }
        // The stale fetch reached the server, the cancelled one did not; neither was shown or failed.
        assertEquals(1, VelsaviaTestServer.count("POST /ad "));
        // Neither pass added a view or reported a failure to the banner.
        assertEquals(0, banner.getChildCount());
        assertNull(banner.failed);
    }

    @Test
    public void mraidCloseAndUnsupportedResize() throws Exception {
        Banner banner = new Banner(activity, "unit-v5");
        banner.loadAd();
        VelsaviaTestServer.waitFor(() -> banner.getChildCount() == 1);
        AdWebView web = (AdWebView) banner.getChildAt(0);
        ShadowWebView shadow = shadowOf(web);
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "mraid://resize?width=300"));
        assertEquals("javascript:window.mraidbridge.notifyErrorEvent(\"resize\",\"Unsupported action resize.\");", shadow.getLastLoadedUrl());
        // getResizeProperties is answered as unsupported in the same way.
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, "mraid://getResizeProperties");
        assertTrue(shadow.getLastLoadedUrl().contains("\"getResizeProperties\",\"Unsupported action getResizeProperties.\""));
        assertEquals(View.VISIBLE, web.getVisibility());
        // close hides the web view with GONE.
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, "mraid://close");
        assertEquals(View.GONE, web.getVisibility());
        // Commands are no clicks.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        assertNull(VelsaviaTestServer.find("GET /click"));
        banner.destroy();
    }
}
