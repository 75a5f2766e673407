/*
 * Tests the settings screen that MainActivity shows as a PreferenceFragment in its content view,
 * against a local backend started for each test. Rows are driven directly, switches by setChecked
 * and buttons through tap, which calls the row's click listener. Results are read from preference
 * state, toasts, the clipboard, cookies, started intents and the backend's static SETTINGS list.
 * That list outlives a single test, so it is cleared before each one.
 */
package com.pelnotix.screencapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubs.server.ScreenCaptureBackend;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private HttpServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = ScreenCaptureBackend.start(0);
        System.setProperty("screencapture.backend", "http://127.0.0.1:" + backend.getAddress().getPort() + "/");
        ScreenCaptureBackend.SETTINGS.clear();
    }

    @After
    public void stopBackend() {
        backend.stop(0);
        System.clearProperty("screencapture.backend");
    }

    private static PreferenceFragment settings(Activity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void tap(Preference preference) {
        // Throws NullPointerException if the row has no click listener, so it only suits rows that
        // set one.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    public void startShowsSettingsAndPushSwitchesDriveTheirDependents() {
        PreferenceFragment fragment = settings(Robolectric.buildActivity(MainActivity.class).setup().get());
        SwitchPreference pushGym = (SwitchPreference) fragment.findPreference("switch_preference_push_gym");
        SwitchPreference pushPokes = (SwitchPreference) fragment.findPreference("switch_preference_push_pokes");
        Preference fiveStar = fragment.findPreference("switch_preference_5star");
        Preference vipGym = fragment.findPreference("switch_preference_vipgym");
        Preference iv100 = fragment.findPreference("switch_preference_pokes_iv100");
        // Both push switches start on, so every dependent row starts enabled.
        assertTrue(pushGym.isChecked() && pushPokes.isChecked());
        assertTrue(fiveStar.isEnabled() && vipGym.isEnabled() && iv100.isEnabled());
        // The version summary comes from the installed package; the last test shows it blank once
        // the package is gone.
        assertEquals("2.3.32", fragment.findPreference("edittext_preference_ver").getSummary());
        assertEquals(FileUtil.getGUID(RuntimeEnvironment.getApplication()),
                fragment.findPreference("edittext_preference_btn_uuid").getSummary());

        // The gym switch controls only the five-star and VIP gym rows, the pokes switch only
        // iv100, and turning a switch back on enables its rows again.
        pushGym.setChecked(false);
        assertFalse(fiveStar.isEnabled() || vipGym.isEnabled());
        assertTrue(iv100.isEnabled());
        pushPokes.setChecked(false);
        assertFalse(iv100.isEnabled());
        pushGym.setChecked(true);
        assertTrue(fiveStar.isEnabled() && vipGym.isEnabled());
    }

    @Test
    public void tappingTheDeviceIdCopiesCountsAndUnlocksOnTheTenthTap() {
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        Preference uuid = settings(first.get()).findPreference("edittext_preference_btn_uuid");
        String siteUrl = "https://portal.example/";
        // Nine taps leave no cookie for the portal URL; the tenth sets _uts=100 and adds the
        // counts to the toast.
        for (int i = 1; i <= 9; i++) {
            tap(uuid);
        }
        assertEquals(null, CookieManager.getInstance().getCookie(siteUrl));
        tap(uuid);
        assertTrue(CookieManager.getInstance().getCookie(siteUrl).contains("_uts=100"));
        // The toast shows this screen's tap count then the stored total, both 10 here because the
        // total starts from nothing in this test.
        assertEquals("Device ID copied(10-10)", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(FileUtil.getGUID(app), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Taps 11 and 12 show the plain toast, and the stored total reaches 12.
        tap(uuid);
        tap(uuid);
        assertEquals("Device ID copied", ShadowToast.getTextOfLatestToast());
        assertEquals("12", PreferenceManager.getDefaultSharedPreferences(app)
                .getString("edittext_preference_clicktimes", ""));
        first.pause().stop().destroy();

        // A new screen restarts its own counter but keeps the stored total.
        Preference again = settings(Robolectric.buildActivity(MainActivity.class).setup().get())
                .findPreference("edittext_preference_btn_uuid");
        // The new screen's own count is 1 while the stored total goes on to 13.
        tap(again);
        assertEquals("Device ID copied(1-13)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheScreenWithBackUploadsTheSettings() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        PreferenceFragment fragment = settings(controller.get());
        ((SwitchPreference) fragment.findPreference("switch_preference_pokes_iv100")).setChecked(true);
        tap(fragment.findPreference("edittext_preference_btn_uuid"));
        controller.get().finish(); // Back: the fragment is detached before the upload thread runs
        controller.pause().stop().destroy();

        // Waits up to 10 seconds for the upload made when the screen is left.
        long deadline = System.currentTimeMillis() + 10000;
        while (ScreenCaptureBackend.SETTINGS.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        Map<String, String> sent = ScreenCaptureBackend.SETTINGS.get(0);
        // b and j are FileUtil's encrypted unique id and GUID; the Y, N and 1 values are the exact
        // strings the backend received.
        assertEquals(FileUtil.getUniqueID_en(app), sent.get("b"));
        assertEquals(FileUtil.getGUID_en(app), sent.get("j"));
        assertEquals("Y", sent.get("d"));
        assertEquals("N", sent.get("e"));
        assertEquals("N", sent.get("f"));
        assertEquals("Y", sent.get("h"));
        assertEquals("Y", sent.get("i"));
        assertEquals("1", sent.get("k"));
    }

    @Test
    @Config(shadows = ShadowGeolocationPermissions.class)
    public void resetRowClearsGeolocationAndClosesAndPrivacyRowOpensThePolicy() {
        // ShadowGeolocationPermissions records in its static cleared flag that geolocation
        // permissions were cleared.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreferenceFragment fragment = settings(activity);
        tap(fragment.findPreference("button_preference_Privacy_Policy"));
        // The privacy row opens the policy page with ACTION_VIEW.
        Intent policy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://portal.example/policy.aspx", policy.getDataString());

        Preference reset = fragment.findPreference("button_preference_pokes_georeset");
        // Reset clears geolocation permissions, says so in its summary and finishes the activity.
        tap(reset);
        assertEquals("Location permissions cleared", reset.getSummary());
        assertTrue(ShadowGeolocationPermissions.cleared);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void versionIsBlankWhenThePackageIsNotFound() {
        Context app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app.getPackageManager()).removePackage(app.getPackageName());
        // A new fragment is needed because the shown one read its version before the package was
        // removed; commitNow builds it at once so its rows can be read on the next line.
        settingsFragment fragment = new settingsFragment();
        activity.getFragmentManager().beginTransaction().add(fragment, "again").commitNow();
        // A missing package gives an empty summary instead of an error.
        assertEquals("", fragment.findPreference("edittext_preference_ver").getSummary());
    }
}
