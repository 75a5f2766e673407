/*
 * Checks the SDK's settings against the local test server. One test covers the generated ID and
 * device data that go into the ad request URL, and another covers consent status kept across
 * VponUCB instances. The last covers the HTML and MRAID scripts that are cached in preferences and
 * downloaded in the background, with bundled copies returned until a usable cache exists.
 */
package pelvarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.evrerio.ads.RequestConfiguration;
import com.evrerio.ads.VponAdRequest;
import com.evrerio.ads.VponMobileAds;
import com.evrerio.consent.VponConsentStatus;
import com.evrerio.consent.VponUCB;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VponSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mobileAdsIdsAndRequestConfigurationGoIntoTheRequest() throws Exception {
        String base = VponTestServer.start();
        VponMobileAds.initialize(app);
        String id = VponMobileAds.getVponID(app);
        // The ID is v1_, then 36 characters of hex digits and dashes, a dot and digits; the next
        // call gives the same value.
        assertTrue(id, id.matches("v1_[0-9a-f-]{36}\\.\\d+"));
        assertEquals(id, VponMobileAds.getVponID(app));
        // No Play services here: without an advertising id, tracking counts as limited.
        assertEquals("", DeviceInfo.Companion.getInstance(app).getAdvertisingId());
        assertTrue(DeviceInfo.Companion.getInstance(app).isLimitAdTracking());
        // Child-directed treatment 1 is stored globally and shows up as coppa=1 in the request URL
        // below.
        VponMobileAds.setRequestConfiguration(new RequestConfiguration.Builder().setTagForChildDirectedTreatment(1).build());
        assertEquals(1, VponMobileAds.getRequestConfiguration().getTagForChildDirectedTreatment());

        String url = BaseAdController.Companion.buildRequestUrl(app, "unit-p1", "mi",
                new VponAdRequest.Builder().addKeyword("news").build().getRequestParams());
        // The URL starts with the server base, the unit and the format. ctid holds the URL-encoded
        // ID, ifa is empty, lmt is 1, and the keyword comes last as kw.
        assertTrue(url, url.startsWith(base + "/api/ad?unit=unit-p1&format=mi"));
        assertTrue(url, url.contains("&ctid=" + URLEncoder.encode(id, StandardCharsets.UTF_8) + "&ifa=&lmt=1&"));
        assertTrue(url, url.contains("&coppa=1&") && url.endsWith("&kw=news"));
    }

    @Test
    public void consentIsStoredAndRead() {
        VponUCB ucb = new VponUCB(app);
        // -1 means no consent has been stored yet.
        assertEquals(-1, ucb.getConsentStatus());
        ucb.setConsentStatus(VponConsentStatus.PERSONALIZED);
        // A fresh VponUCB reads 1, so PERSONALIZED is kept in app storage rather than on the
        // instance.
        assertEquals(1, new VponUCB(app).getConsentStatus());
        ucb.setConsentStatus(VponConsentStatus.NON_PERSONALIZED);
        assertEquals(0, ucb.getConsentStatus());
    }

    @Test
    public void cachedScriptsRefreshDailyAndFallBackToTheBundledOnes() throws Exception {
        VponTestServer.start();
        ResourcesHelper resources = new ResourcesHelper(app);
        // With nothing cached, the bundled page comes back while a download fills the
        // _vpon_0pen_measurement preferences; once it has, the next call returns the downloaded
        // page.
        assertTrue(resources.getNativeVideoHtmlResource().contains("background:#000"));
        SharedPreferences cache = app.getSharedPreferences("_vpon_0pen_measurement", 0);
        VponTestServer.await(() -> cache.contains("_vpon_native_video_html"));
        assertTrue(resources.getNativeVideoHtmlResource().contains("_internal_video"));

        SharedPreferences mraid = app.getSharedPreferences("_vp0n_mraid", 0);
        // A last check two days ago (2 * 86,400,000 ms) makes the cached "stale" value unusable: a
        // script containing window.mraid is returned at once, and the download replaces the cache.
        // commit() writes synchronously, so the call sees these values.
        mraid.edit().putLong("_vpon_JS_last_check_time", System.currentTimeMillis() - 2 * 86_400_000L).putString("_vpon_Js", "stale").commit();
        assertTrue(resources.getMraidJsResource().contains("window.mraid"));
        VponTestServer.await(() -> mraid.getString("_vpon_Js", "").contains("window.mraid"));
        // With a check time of now, the cached value is returned as it is.
        mraid.edit().putLong("_vpon_JS_last_check_time", System.currentTimeMillis()).putString("_vpon_Js", "cached").commit();
        assertEquals("cached", resources.getMraidJsResource());
    }
}
