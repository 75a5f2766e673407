/*
 * Checks the SDK's exposure measurement and how measurement sessions are chosen, under
 * Robolectric. The first test lays out an ad view with a smaller view on top of it and reads the
 * visible percentage through a recording subclass of AbsExposureListener. It then drives an
 * interstitial controller to an impression and takes a native controller through destroy. The
 * second test puts an om JSON parameter in a banner URL and checks which session ControllerFactory
 * builds from the parsed config, or that it builds none when the config is invalid.
 */
package pelvarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.evrerio.ads.VponAdRequest;
import com.evrerio.pojo.VponObstructView;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VponMeasurementTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Records what the exposure code reports, so the test can assert on it after calling
     * measureExposure: the last visible percentage and how many times onExposed ran.
     */
    static class Measure extends AbsExposureListener {
        /**
         * -1 stays until onVisibilityChanged runs, so a missing callback fails the equality checks
         * below.
         */
        double ratio = -1;
        int exposed;

        Measure(View adView, List<VponObstructView> friendly) {
            super(adView, friendly, "test");
        }

        @Override public void onVisibilityChanged(double percent, Rect visibleRect, Rect obstructionRect, Rect adRect) { ratio = percent; }

        @Override public void onExposed() { exposed++; }
    }

    @Test
    public void exposureCountsCoveringViewsButNotFriendlyOnesAndImpressionFollowsVisibleSamples() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View adView = new View(activity);
        View cover = new View(activity);
        // Both children get the FrameLayout's default top-left gravity, so the 100x100 cover sits
        // over the top-left corner of the 300x250 ad.
        root.addView(adView, new FrameLayout.LayoutParams(300, 250));
        root.addView(cover, new FrameLayout.LayoutParams(100, 100));
        activity.setContentView(root);
        // Runs the main looper's pending work so the views are laid out before they are measured.
        shadowOf(Looper.getMainLooper()).idle();

        // With a null friendly list, the cover still counts against visibility.
        Measure covered = new Measure(adView, null);
        covered.measureExposure();
        covered.measureExposure();
        // The ad has 75000 pixels and the cover hides 10000 of them, which leaves 65000; 65000 /
        // 75000 gives 86.67 percent.
        assertEquals(86.67, covered.ratio, 0.01);
        // Two samples yield exactly one onExposed call.
        assertEquals(1, covered.exposed);
        // Passing the same cover as a friendly obstruction stops it from counting, so the ad reads
        // as fully visible.
        Measure friendly = new Measure(adView, List.of(new VponObstructView(cover, VponAdRequest.FriendlyObstructionPurpose.OTHER, null)));
        friendly.measureExposure();
        assertEquals(100.0, friendly.ratio, 0.01);
        assertTrue(covered.isVisibleOnScreen());
        // Hiding the ad view itself is enough for isVisibleOnScreen to report false.
        adView.setVisibility(View.INVISIBLE);
        assertFalse(covered.isVisibleOnScreen());

        List<AdEvent> events = new CopyOnWriteArrayList<>();
        VponInterstitialController controller = new VponInterstitialController(app, "unit-p7");
        controller.addEventListener(events::add);
        // The visible ratio is 80 and tracking is immediate before the check starts; afterwards
        // the only event expected is AD_IMPRESSION.
        controller.setVisibleRatio(80);
        controller.setTrackImmediately(true);
        controller.startViewabilityCheck(true);
        VponTestServer.await(() -> events.contains(AdEvent.AD_IMPRESSION));
        assertEquals(List.of(AdEvent.AD_IMPRESSION), events);
        controller.dismiss();
        // Destroying a native controller stops its viewability timer too.
        AdControllerImpl nativeController = new AdControllerImpl(app, null);
        nativeController.startViewabilityCheck(false);
        nativeController.destroy();
        assertNull(nativeController.getCheckTimer());
    }

    @Test
    public void omParameterPicksTheSessionAndLoadedGoesOutOnce() throws Exception {
        String base = VponTestServer.start();
        BannerAdConfig config = new BannerAdConfig();
        config.setBannerUrl(base + "/creative?om=" + URLEncoder.encode("{\"t\":\"n\",\"v\":[{\"k\":\"vendor-a\",\"p\":\"id=1\",\"u\":[\""
                + base + "/verify.js\"]}]}", StandardCharsets.UTF_8));
        assertTrue(config.getValid());
        // With t set to "n", a verification entry carrying k, p and u, and no WebView, the factory
        // returns an OpenMeasurementController.
        BaseMeasurementSession session = new ControllerFactory().createController(app, config.getOmConfig(), null);
        assertTrue(session instanceof OpenMeasurementController);
        session.createAdSession();
        session.start();
        session.notifyAdLoaded();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(session.isLoadedCalled());
        // The test passes only if this repeat does not fail, although AdEvents.loaded rejects a
        // second loaded event with IllegalStateException.
        session.notifyAdLoaded();
        shadowOf(Looper.getMainLooper()).idle();

        config.setBannerUrl(base + "/creative?om=" + URLEncoder.encode("{\"t\":\"d\",\"v\":[{\"u\":[\"" + base + "/verify.js\"]}]}", StandardCharsets.UTF_8));
        assertTrue(config.getValid());
        // With t set to "d" and a WebView supplied, the factory builds a WebViewMeasurementSession
        // instead.
        assertTrue(new ControllerFactory().createController(app, config.getOmConfig(), new WebView(app)) instanceof WebViewMeasurementSession);

        // Unparseable om JSON makes the config invalid and leaves it with no om config.
        config.setBannerUrl(base + "/creative?om=%7Bbroken");
        assertFalse(config.getValid());
        assertNull(config.getOmConfig());
        // An "n" entry that has only u, without k and p, also makes the config invalid, and the
        // factory then returns null.
        config.setBannerUrl(base + "/creative?om=" + URLEncoder.encode("{\"t\":\"n\",\"v\":[{\"u\":[\"" + base + "/verify.js\"]}]}", StandardCharsets.UTF_8));
        assertFalse(config.getValid());
        assertNull(new ControllerFactory().createController(app, config.getOmConfig(), null));
    }
}
