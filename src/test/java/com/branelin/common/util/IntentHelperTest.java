/*
 * Exercises IntentHelper under Robolectric: createChooser copying the target's URI and grant flag,
 * queryAll turning registered resolvers into targeted intents, startActivity launching a chooser
 * built from a list, and the intent and bundle string helpers. It borrows WebViewHelperTest.app to
 * fake an installed activity.
 */
package com.branelin.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IntentHelperTest {

    @Test
    public void chooserGrantsQueriesStartsAndText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://docs/1"), "image/png")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = IntentHelper.createChooser(view, "Open", null);
        assertEquals("Open", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser carries the target's data URI as ClipData and keeps its read grant, so the
        // chosen app can open the content; with no data, ClipData stays null.
        assertEquals(Uri.parse("content://docs/1"), chooser.getClipData().getItemAt(0).getUri());
        assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertNull(IntentHelper.createChooser(new Intent(Intent.ACTION_VIEW), null, null).getClipData());

        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(IntentHelper.createGetContent("text/plain"),
                WebViewHelperTest.app("com.notes"));
        // A resolver registered for the GET_CONTENT intent comes back as an intent aimed at its
        // component.
        List<Intent> intents = IntentHelper.queryAll(activity, "text/plain");
        assertEquals("com.notes/com.notes.Main", intents.get(0).getComponent().flattenToString());
        intents.add(0, new Intent(Intent.ACTION_SEND));
        // The last intent is removed from the list and becomes EXTRA_INTENT; the ones still in the
        // list go in as initial intents.
        assertTrue(IntentHelper.startActivity(activity, intents));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.notes", ((Intent) started.getParcelableExtra(Intent.EXTRA_INTENT)).getComponent().getPackageName());
        Parcelable[] initial = started.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(Intent.ACTION_SEND, ((Intent) initial[0]).getAction());
        assertEquals(1, intents.size()); // the chooser took the last one from the list

        Application app = RuntimeEnvironment.getApplication();
        // Started from the Application, a non-activity context, the launch carries
        // FLAG_ACTIVITY_NEW_TASK; an empty list starts nothing and returns false.
        assertTrue(IntentHelper.startActivity(app, intents));
        assertTrue((shadowOf(app).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertFalse(IntentHelper.startActivity(activity, new ArrayList<>()));

        Bundle nested = new Bundle();
        nested.putIntArray("a", new int[]{1, 2});
        // Nested bundles are printed recursively and int arrays element by element; a null bundle
        // and a null intent each have a fixed form.
        assertTrue(IntentHelper.intentToString(new Intent("go").putExtra("n", nested)).endsWith(" Bundle[n=Bundle[a=[1, 2]]]"));
        assertEquals("Bundle[null]", IntentHelper.bundleToString(null));
        assertNull(IntentHelper.intentToString(null));
    }
}
