package com.pelnotix.screencapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsSettings() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        PreferenceFragment fragment = (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
        SwitchPreference pushGym = (SwitchPreference) fragment.findPreference("switch_preference_push_gym");
        assertTrue(pushGym.isChecked());
        assertTrue(fragment.findPreference("switch_preference_5star").isEnabled());
        Preference version = fragment.findPreference("edittext_preference_ver");
        assertEquals("2.3.32", version.getSummary());
        assertFalse(fragment.findPreference("edittext_preference_btn_uuid").getSummary().toString().isEmpty());
    }
}
