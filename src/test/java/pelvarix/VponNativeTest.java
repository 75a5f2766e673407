/*
 * Loads native ads from the local test server through VponAdLoader and checks what reaches the app
 * and the measurement session. The load helper waits for the first listener event, requires it to
 * be a successful load and returns the first ad delivered. The video test reaches the ad's WebView
 * through AdControllerHelper and its VponNative JavaScript interface, then follows calls both
 * ways: controls go out as script evaluated in the page, and bridge callbacks come back as entries
 * in AdSession.EVENTS. The last test feeds bridge calls through NativeVideoListener into a
 * recording PlayerEvents.
 */
package pelvarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Rect;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;

import com.evrerio.ads.VponAdListener;
import com.evrerio.ads.VponAdLoader;
import com.evrerio.ads.VponAdRequest;
import com.evrerio.ads.VponNativeAd;
import com.iab.omid.library.vpon.adsession.AdSession;
import com.iab.omid.library.vpon.adsession.media.InteractionType;
import com.iab.omid.library.vpon.adsession.media.PlayerState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VponNativeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Listener callbacks append here; a CopyOnWriteArrayList lets the wait loop read it while
     * another thread writes.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Returns the first ad passed to forNativeAd. The wait ends on any listener event, so a failed
     * load shows up in the equality check as a "failed <code>" entry rather than as a timeout.
     */
    private VponNativeAd load(String unit, VponAdRequest request) throws Exception {
        List<VponNativeAd> ads = new CopyOnWriteArrayList<>();
        new VponAdLoader.Builder(app, unit)
                .withAdListener(new VponAdListener() {
                    @Override public void onAdLoaded() { events.add("loaded"); }
                    @Override public void onAdFailedToLoad(int errorCode) { events.add("failed " + errorCode); }
                })
                .forNativeAd(ads::add)
                .build().loadAd(request);
        VponTestServer.await(() -> !events.isEmpty());
        assertEquals(List.of("loaded"), events);
        // Throws IndexOutOfBoundsException if the load succeeded but no ad was delivered.
        return ads.get(0);
    }

    @Test
    public void nativeAdLoadsWithItsImages() throws Exception {
        String base = VponTestServer.start();
        VponNativeAd ad = load("unit-p5", new VponAdRequest.Builder().build());
        assertEquals("Ad for unit-p5", ad.getTitle());
        assertEquals("Native ad of unit unit-p5", ad.getBody());
        assertNotNull(ad.getIcon().getDrawable());
        assertNotNull(ad.getCover().getDrawable());
        // The cover URL comes back absolute, on the test server's base address.
        assertEquals(base + "/img/cover.png", new VponAdLoader.Builder(app, "unit-p5").build().getNativeAdCoverUrl(ad));
        // An image URL without a protocol leaves its view as it was.
        Throwable[] uncaught = new Throwable[1];
        // A background thread that throws reports to the default handler, so swapping the handler
        // in catches an error from the image download that would not otherwise fail the test;
        // finally puts the previous handler back for later tests.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> uncaught[0] = error);
        try {
            ImageView view = new ImageView(app);
            VponAdLoader.downloadAndDisplayImage(new VponNativeAd.Image("img/cover.png"), view);
            // Gives the download thread time to run, then lets anything it posted to the main
            // thread apply before the checks.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(uncaught[0]);
            assertNull(view.getDrawable());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // This native load leaves no controller under its unit, and a null unit gives null instead
        // of throwing.
        assertNull(AdControllerHelper.Companion.getAdController("unit-p5"));
        assertNull(AdControllerHelper.Companion.getAdController(null));
        // destroy must also cope with a controller created with a null unit.
        new AdControllerImpl(app, null).destroy();
    }

    @Test
    public void videoControlsReachThePageAndItsMeasurementSession() throws Exception {
        VponTestServer.start();
        // EVENTS is static and collects from every session in the process, so it is cleared first
        // to make the indexes below start with this test.
        AdSession.EVENTS.clear();
        load("unit-p10", new VponAdRequest.Builder().addKeyword("video").build());
        // Unlike unit-p5, this unit has a controller registered, and its ad view is a WebView.
        VponAdController<?> controller = AdControllerHelper.Companion.getAdController("unit-p10");
        WebView page = (WebView) controller.getAdView();
        // The page's VponNative interface is a NativeBridge, so the test can call its methods as
        // page script would.
        NativeBridge bridge = (NativeBridge) shadowOf(page).getJavascriptInterface("VponNative");
        // The duration stays 0 until the page reports a start.
        assertEquals(0.0, AdControllerHelper.Companion.getVideoDuration(controller), 0);
        // The stand-in's video URL names a verification: the session has the view and the loaded event.
        assertEquals(List.of("registerAdView", "loaded"), AdSession.EVENTS);

        AdControllerHelper.Companion.playAd(controller);
        shadowOf(Looper.getMainLooper()).idle();
        // playAd runs _internal_video.play() as script in the page.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("_internal_video.play()"));
        // onStart carries duration and volume. 12.5 becomes the controller's duration, and the
        // session records "start 12.5 0.4" at index 2, right after registerAdView and loaded.
        bridge.onStart(12.5f, 0.4f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12.5, AdControllerHelper.Companion.getVideoDuration(controller), 0.001);
        assertEquals("start 12.5 0.4", AdSession.EVENTS.get(2));

        // Each exposure measured on the page (ratios: VponMeasurementTest) reaches its script; the impression follows.
        AbsExposureListener exposure = ((AdControllerImpl) controller).getExposureListener();
        Rect onScreen = new Rect(0, 0, 300, 250);
        // Reports a fully visible 300x250 ad; the percentage goes into
        // _internal_video.onExposureChange on the page.
        exposure.onVisibilityChanged(100.0, onScreen, null, onScreen);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("_internal_video.onExposureChange(100.0,"));
        exposure.onExposed();
        // The impression reaches the session asynchronously, so the test waits for it instead of
        // asserting at once.
        VponTestServer.await(() -> AdSession.EVENTS.contains("impression"));
        AdControllerHelper.Companion.skipAd(controller);
        shadowOf(Looper.getMainLooper()).idle();
        // skipAd likewise runs _internal_video.skip() in the page.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("_internal_video.skip()"));
        AdControllerHelper.Companion.releaseAd(controller);
        // releaseAd also removes the controller from the unit lookup.
        assertNull(AdControllerHelper.Companion.getAdController("unit-p10"));
    }

    @Test
    public void playerEventsReachTheirOwnSessionEvents() throws Exception {
        VponTestServer.start();
        List<String> seen = new CopyOnWriteArrayList<>();
        // Records each player event as a string, so order and arguments are compared in one
        // assertion; nothing below triggers onProgress.
        AdSessionController.PlayerEvents session = new AdSessionController.PlayerEvents() {
            @Override public void onInteraction(InteractionType type) { seen.add("interaction " + type); }
            @Override public void onBufferStart() { seen.add("bufferStart"); }
            @Override public void onMidpoint() { seen.add("midpoint"); }
            @Override public void onProgress(long position) { seen.add("progress"); }
            @Override public void onFirstQuartile() { seen.add("firstQuartile"); }
            @Override public void onPause() { seen.add("pause"); }
            @Override public void onVolumeChange(float current, float previous) { seen.add("volume " + current + "<-" + previous); }
            @Override public void onStart() { seen.add("start"); }
            @Override public void onResume() { seen.add("resume"); }
            @Override public void onThirdQuartile() { seen.add("thirdQuartile"); }
            @Override public void onComplete() { seen.add("complete"); }
            @Override public void onPlayerStateChange(PlayerState state) { seen.add("state " + state); }
        };
        // The tracking URL's vid_tid value, 9 here, becomes the listener's videoTid; a null URL
        // gives a null videoTid.
        NativeVideoListener listener = new NativeVideoListener(app, session, new TrackingUrlParams("https://t.example/v?vid_tid=9"));
        assertNull(new TrackingUrlParams(null).videoTid);
        // The bridge is built directly from a controller and the listener, with no page around it.
        NativeBridge bridge = new NativeBridge(new AdControllerImpl(app, "unit-p6"), listener);
        bridge.onStart(30f, 1f);
        bridge.onFirstQuartile();
        bridge.onMidPoint();
        bridge.onThirdQuartile();
        bridge.onPause();
        bridge.onResume();
        bridge.onBufferStart();
        // The volume 1 from onStart becomes the previous value, so muting shows as "volume
        // 0.0<-1.0".
        bridge.onVolumeChange(0);
        bridge.onPlayerStateChanged("fullscreen");
        // "minimized" adds no entry to the expected list, while "fullscreen" became FULLSCREEN.
        bridge.onPlayerStateChanged("minimized");
        bridge.onClick();
        bridge.onComplete();
        // Idles first so that any calls posted to the main thread have run before the list is
        // compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("start", "firstQuartile", "midpoint", "thirdQuartile", "pause", "resume", "bufferStart",
                "volume 0.0<-1.0", "state FULLSCREEN", "interaction CLICK", "complete"), seen);
        assertEquals("9", listener.getTrackingData().videoTid);
    }
}
