/*
 * Covers the native ad path two ways. The first goes directly through a NativeAd2 subclass that
 * loads, exposes its assets and binds to a NativeAdLayout with a measurement session. The second
 * goes through the mediation framework's CustomEventAdapter, which creates the custom event named
 * in the server bundle and forwards its mapper. Both paths fetch from the stub server, so setUp
 * starts it, clears its request log and builds a live activity whose controller is kept for a
 * later destroy. Mediation failures are collected as integer codes by a listener.
 */
package com.velsavia.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.google.android.gms.ads.mediation.MediationNativeAdapter;
import com.google.android.gms.ads.mediation.MediationNativeListener;

import com.google.android.gms.ads.mediation.NativeAdMapper;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;
import com.google.android.gms.ads.mediation.customevent.CustomEventAdapter;
import com.google.android.gms.ads.mediation.customevent.CustomEventNativeListener;
import com.velsavia.ucx.UcxErrorCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stubs.server.VelsaviaAdServer;
import unnamed.AdSession;
import unnamed.NativeAdData;
import unnamed.OmSdkManager;

@RunWith(RobolectricTestRunner.class)
public class VelsaviaNativeTest {

    /**
     * Keeps the loaded data after the parent's own handling, giving tests a field to wait on.
     */
    static class Native extends NativeAd2 {
        NativeAdData loaded;

        Native(Context context) {
            super(context);
        }

        @Override
        protected void onAdLoaded(NativeAdData nativeAd) {
            // The parent call runs first, so the assets read by the test are in place by the time
            // loaded is set.
            super.onAdLoaded(nativeAd);
            loaded = nativeAd;
        }
    }

    /** The mediation listener: the loaded mapper and each failure code. */
    static class Mediation implements CustomEventNativeListener {
        /**
         * Keeps only the last mapper and the failure codes in arrival order; the other callbacks
         * do nothing.
         */
        NativeAdMapper mapper;
        final List<Integer> failures = new ArrayList<>();

        public void onAdLoaded(NativeAdMapper nativeAdMapper) { mapper = nativeAdMapper; }
        public void onAdLoaded(UnifiedNativeAdMapper unifiedNativeAdMapper) { }
        public void onAdImpression() { }
        public void onAdFailedToLoad(int errorCode) { failures.add(errorCode); }
        public void onAdOpened() { }
        public void onAdClicked() { }
        public void onAdClosed() { }
        public void onAdLeftApplication() { }
    }

    /**
     * Kept so the test can destroy this very activity and check that the session ends with it.
     */
    private ActivityController<Activity> activityController;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        VelsaviaTestServer.base();
        VelsaviaAdServer.REQUESTS.clear();
        activityController = Robolectric.buildActivity(Activity.class).setup();
        activity = activityController.get();
    }

    @Test
    public void nativeAdLoadsAndBindsWithMeasurement() throws Exception {
        Native ad = new Native(activity);
        // Set before loading so it goes into the request body as us_privacy.
        ad.setUSPrivacy("1YNN");
        ad.loadAd("unit-v3");
        VelsaviaTestServer.waitFor(() -> ad.loaded != null);
        assertTrue(VelsaviaTestServer.find("POST /native ").contains("\"us_privacy\":\"1YNN\""));
        assertEquals("Title of unit-v3", ad.getTitle());
        assertEquals("Sponsor of unit-v3", ad.getSponsor());
        assertEquals("Description of unit-v3", ad.getDesc());
        assertEquals("Sponsored", ad.getSponsoredByLabel());
        assertNotNull(ad.getMainImageView().getDrawable());
        assertNotNull(ad.getIconImageView().getDrawable());

        NativeAdLayout layout = new NativeAdLayout(activity);
        // Binding starts a measurement session whose ad view is the layout itself.
        ad.setNativeAd(layout);
        assertSame(layout, layout.adSession.getAdView());
        // Another activity's end leaves the session running.
        Robolectric.buildActivity(Activity.class).setup().destroy();
        assertFalse(layout.adSession.isFinished());
        assertTrue(OmSdkManager.getOmidJsScript().contains("omidSessionEvents")); // the bundled OM script
        VelsaviaTestServer.waitFor(() -> VelsaviaTestServer.find("GET /imp?id=unit-v3") != null);
        // A click sends the click ping and opens the landing URL in an activity.
        layout.clickAd();
        VelsaviaTestServer.waitFor(() -> VelsaviaTestServer.find("GET /click?id=unit-v3") != null);
        assertEquals(VelsaviaTestServer.base() + "landing?id=unit-v3",
                shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());

        // The view's own activity ends the session, and the application lets go of the view.
        List<?> hooks = ReflectionHelpers.getField(activity.getApplication(), "mActivityLifecycleCallbacks");
        int registered = hooks.size();
        AdSession session = layout.adSession;
        // Ending the owning activity finishes the session and removes exactly one callback from
        // the list.
        activityController.destroy();
        assertTrue(session.isFinished());
        assertEquals(registered - 1, hooks.size());
    }

    /** The framework's side: what its custom-event adapter hands on to the app. */
    static class Framework implements MediationNativeListener {
        /**
         * Records the mapper the adapter forwards; the zza overloads and the other methods do
         * nothing.
         */
        NativeAdMapper mapper;

        public void onAdLoaded(MediationNativeAdapter adapter, NativeAdMapper nativeAdMapper) { mapper = nativeAdMapper; }
        public void onAdLoaded(MediationNativeAdapter adapter, UnifiedNativeAdMapper mapper) { }
        public void zza(MediationNativeAdapter adapter, NativeCustomTemplateAd ad) { }
        public void zza(MediationNativeAdapter adapter, NativeCustomTemplateAd ad, String click) { }
        public void onAdFailedToLoad(MediationNativeAdapter adapter, int errorCode) { }
        public void onAdOpened(MediationNativeAdapter adapter) { }
        public void onAdClosed(MediationNativeAdapter adapter) { }
        public void onAdLeftApplication(MediationNativeAdapter adapter) { }
        public void onAdClicked(MediationNativeAdapter adapter) { }
        public void onAdImpression(MediationNativeAdapter adapter) { }
        public void onVideoEnd(MediationNativeAdapter adapter) { }
    }

    @Test
    public void mediationAdapterMapsTheAdFromSecondaryUnits() throws Exception {
        // The mediation framework creates the custom event that the ad unit names.
        Bundle server = new Bundle();
        // The adapter creates this class by name and hands it the parameter string.
        server.putString("class_name", UcxCustomEventNative.class.getName());
        // Ad units separated by ';' are tried in order: nofill gives no ad, so unit-v4 is
        // requested next, hence two POST /native requests below.
        server.putString("parameter", "nofill;unit-v4");
        Framework listener = new Framework();
        new CustomEventAdapter().requestNativeAd(activity, listener, server, null, null);
        VelsaviaTestServer.waitFor(() -> listener.mapper != null);
        // The cast checks that the adapter forwarded the SDK's content mapper.
        UcxNativeContentMapper mapper = (UcxNativeContentMapper) listener.mapper;
        assertEquals("Title of unit-v4", mapper.getHeadline());
        assertEquals("Sponsor of unit-v4", mapper.getAdvertiser());
        assertEquals("Description of unit-v4", mapper.getBody());
        assertEquals("Open", mapper.getCallToAction());
        assertNotNull(mapper.getLogo().getDrawable());
        assertEquals(1, mapper.getImages().size());
        // The single image keeps the server's URL with its 120 by 60 size.
        assertEquals(VelsaviaTestServer.base() + "img?w=120&h=60&id=unit-v4", mapper.getImages().get(0).getUri().toString());
        assertEquals(2, VelsaviaTestServer.count("POST /native "));
        // The impression ping is sent only once the framework records it through the mapper.
        mapper.recordImpression();
        VelsaviaTestServer.waitFor(() -> VelsaviaTestServer.find("GET /imp?id=unit-v4") != null);
    }

    @Test
    public void mediationFailuresAreCodeThree() throws Exception {
        Mediation listener = new Mediation();
        // Params of only ';' hold no ad unit: failed at once, nothing fetched.
        new NativeAdLoader(activity, listener, ";", null, null);
        assertEquals(List.of(3), listener.failures);
        assertEquals(0, VelsaviaAdServer.REQUESTS.size());
        // Empty params ask for the empty ad unit, which has no ad; without an Activity the ad can't be mapped.
        new NativeAdLoader(activity, listener, "", null, null);
        // An application context is not an Activity, so the fetched ad cannot be mapped and this
        // load fails too.
        new NativeAdLoader(activity.getApplication(), listener, "unit-v4", null, null);
        // Waits for the two asynchronous failures; all three report code 3.
        VelsaviaTestServer.waitFor(() -> listener.failures.size() == 3);
        assertEquals(List.of(3, 3, 3), listener.failures);
    }
}
