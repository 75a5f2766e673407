/*
 * Exercises an interstitial's MRAID bridge directly. A controller is built on a live activity and
 * fed an ad config pointing at the stub server. VponNativeBridgeImpl methods are then called the
 * way the creative's script would call them. Each call's effect is checked through started
 * intents, the server's request log, the listener's events or the controller's views.
 */
package pelvarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.webkit.WebView;

import com.evrerio.ads.R;
import com.evrerio.ads.VponAdListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.VponAdServer;

@RunWith(RobolectricTestRunner.class)
public class VponBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mraidBridgeAnswersTheCreative() throws Exception {
        String base = VponTestServer.start();
        List<String> events = new CopyOnWriteArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VponInterstitialController controller = new VponInterstitialController(activity, "unit-p4");
        // Only click and close are recorded, and their order is checked at the end.
        controller.setAdListener(new VponAdListener() {
            @Override public void onAdClicked() { events.add("clicked"); }
            @Override public void onAdClosed() { events.add("closed"); }
        });
        BannerAdConfig config = new BannerAdConfig();
        config.setBannerUrl(base + "/creative?unit=unit-p4");
        config.setClickUrl(base + "/click?unit=unit-p4");
        config.setBid("bid-p4");
        // Passes the config through onAdLoaded so the bridge reads this bid and these URLs.
        controller.onAdLoaded(config);
        VponNativeBridgeImpl bridge = new VponNativeBridgeImpl(controller);

        JSONObject screen = new JSONObject(bridge.getScreenSize());
        assertEquals(DeviceInfo.Companion.getInstance(app).getScreenSize().x, screen.getInt("width"));
        // optString falls back to portrait when the answer has no orientation field.
        assertEquals("portrait", new JSONObject(bridge.getCurrentAppOrientation()).optString("orientation", "portrait"));
        // No location is given to the creative: an empty JSON object.
        assertEquals("{}", bridge.getLocation());
        assertEquals("mraid.PLACEMENT_TYPE.INTERSTITIAL", bridge.getPlacementType());
        assertEquals("bid-p4", bridge.getBid());
        // supports answers with the strings true or false; an unknown feature gets false.
        assertEquals("true", bridge.supports("calendar"));
        assertEquals("true", bridge.supports("inlineVideo"));
        assertEquals("false", bridge.supports("vpaid"));
        assertEquals("false", bridge.supports("teleport"));

        // The description becomes the event title and the start time the begin-time extra in epoch
        // milliseconds.
        bridge.createCalendarEvent("{\"description\":\"Sale\",\"start\":\"2026-12-24T10:00:00+08:00\",\"end\":\"2026-12-24T11:00:00+08:00\"}");
        Intent calendar = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("Sale", calendar.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(1798077600000L, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));

        bridge.open(base + "/landing");
        assertEquals(base + "/landing", shadowOf(activity).getNextStartedActivity().getDataString());
        // A URL, video or event that no installed app opens is dropped.
        shadowOf(app).checkActivities(true);
        bridge.open("no-app://landing");
        bridge.playVideo("no-app://video");
        bridge.createCalendarEvent("{\"description\":\"Sale\",\"start\":\"2026-12-24T10:00:00+08:00\",\"end\":\"2026-12-24T11:00:00+08:00\"}");
        shadowOf(app).checkActivities(false);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The page's own geolocation request is refused and not kept; getLocation above is the way.
        boolean[] answer = {true, true};
        shadowOf((WebView) controller.getAdView()).getWebChromeClient().onGeolocationPermissionsShowPrompt(base,
                (origin, allow, retain) -> { answer[0] = allow; answer[1] = retain; });
        assertFalse(answer[0] || answer[1]);
        // The click position's x and y are appended to the configured click URL.
        bridge.click("{\"position\":{\"x\":\"5\",\"y\":\"6\"}}");
        VponTestServer.await(() -> VponAdServer.REQUESTS.contains("/click?unit=unit-p4&x=5&y=6"));
        assertEquals(List.of("clicked"), events);

        // The picture is fetched from the stub server, as its request log then shows.
        bridge.storePicture(base + "/img/p4.png"); // the manifest asks for storage, so the picture is stored
        assertTrue(VponAdServer.REQUESTS.contains("/img/p4.png"));

        // useCustomClose hides the default close button, and forceOrientation landscape sets the
        // config's display mode.
        bridge.setInitialProperties("{\"expandProperties\":{\"useCustomClose\":true},"
                + "\"orientationProperties\":{\"forceOrientation\":\"landscape\",\"allowOrientationChange\":false}}");
        assertEquals(AdController.DisplayMode.LANDSCAPE, config.getDisplayMode());
        assertEquals(View.GONE, controller.getContainer().findViewById(R.id.vpon_interstitial_default_close_btn).getVisibility());

        // close reports closed after the earlier click, with no other event between.
        bridge.close();
        assertEquals(List.of("clicked", "closed"), events);
    }
}
