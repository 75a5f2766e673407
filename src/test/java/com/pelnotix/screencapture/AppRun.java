package com.pelnotix.screencapture;

import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.server.ScreenCaptureBackend;

/**
 * Starts the app on Robolectric from MainActivity with the backend stand-in, prints the settings
 * screen, then leaves it and prints what the backend kept. Not part of the test suite:
 * mvn -q test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        HttpServer backend = ScreenCaptureBackend.start(0);
        System.setProperty("screencapture.backend", "http://127.0.0.1:" + backend.getAddress().getPort() + "/");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        PreferenceFragment settings = (PreferenceFragment) controller.get().getFragmentManager()
                .findFragmentById(android.R.id.content);
        PreferenceScreen screen = settings.getPreferenceScreen();
        System.out.println("== " + controller.get().getTitle());
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference row = screen.getPreference(i);
            String state = row instanceof SwitchPreference ? (((SwitchPreference) row).isChecked() ? " [on]" : " [off]") : "";
            System.out.println(row.getTitle() + (row.getSummary() == null ? "" : ": " + row.getSummary())
                    + state + (row.isEnabled() ? "" : " (disabled)"));
        }
        controller.pause().stop();
        for (int i = 0; i < 100 && ScreenCaptureBackend.SETTINGS.isEmpty(); i++) {
            Thread.sleep(100);
        }
        System.out.println("== backend kept: " + ScreenCaptureBackend.SETTINGS);
        backend.stop(1); // waits for the reply to go out
        Thread.sleep(200);
    }
}
