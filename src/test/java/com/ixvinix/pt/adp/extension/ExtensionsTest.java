/*
 * Tests two Kotlin extension helpers: the visible-area check on views and the null-aware string
 * getter on JSONObject.
 */
package com.ixvinix.pt.adp.extension;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtensionsTest {

    @Test
    public void visiblePercentOfView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout half = new FrameLayout(activity);
        View ad = new View(activity);
        View empty = new View(activity);
        half.addView(ad, new FrameLayout.LayoutParams(100, 100));
        half.addView(empty, new FrameLayout.LayoutParams(0, 0));
        // The 100x50 content view clips its 100x100 child to 100x50, which is 50 percent; idling
        // the looper runs the layout pass, without which no view has a size.
        activity.setContentView(half, new ViewGroup.LayoutParams(100, 50));
        shadowOf(getMainLooper()).idle();

        // The parent shows the top half of the 100x100 view.
        assertTrue(ViewExtKt.isVisiblePercent(ad, 50));
        // The threshold is inclusive: exactly 50 passes and 51 fails.
        assertFalse(ViewExtKt.isVisiblePercent(ad, 51));
        // A zero-size view, a view never attached and an invisible view all fail even at 0
        // percent.
        assertFalse(ViewExtKt.isVisiblePercent(empty, 0));
        assertFalse(ViewExtKt.isVisiblePercent(new View(activity), 0));
        ad.setVisibility(View.INVISIBLE);
        assertFalse(ViewExtKt.isVisiblePercent(ad, 0));
    }

    @Test
    public void stringOrNull() throws Exception {
        JSONObject json = new JSONObject("{\"title\":\"Ad\",\"count\":3,\"none\":null}");
        assertEquals("Ad", JSONObjectExtKt.getStringOrNull(json, "title"));
        // Non-string values come back as their string form and an explicit JSON null as the text
        // null; only a missing key gives Java null.
        assertEquals("3", JSONObjectExtKt.getStringOrNull(json, "count"));
        assertEquals("null", JSONObjectExtKt.getStringOrNull(json, "none"));
        assertNull(JSONObjectExtKt.getStringOrNull(json, "missing"));
    }
}
