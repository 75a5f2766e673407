/*
 * Drives PermissionHelper's request-and-callback cycle against a Robolectric activity, checking
 * the request codes and permission arrays it asks for and which results reach each listener.
 */
package com.branelin.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
    /**
     * Shorthands for the grant-result values passed to onRequestPermissionsResult.
     */
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    @Test
    public void requestsByCodeAndReportsGrantDenialAndUnknownCodes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> results = new ArrayList<>();

        PermissionHelper.requestPermission(activity, PermissionHelper.recordAudioRequest, g -> results.add("audio " + g));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(17, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        // An empty grant array, as the platform sends for an interrupted request, leaves the
        // listener waiting; the first real answer fires it and drops it, so the repeat at code 17
        // adds nothing.
        PermissionHelper.onRequestPermissionsResult(17, request.requestedPermissions, new int[0]); // kept waiting
        PermissionHelper.onRequestPermissionsResult(17, request.requestedPermissions, new int[]{GRANTED});
        PermissionHelper.onRequestPermissionsResult(17, request.requestedPermissions, new int[]{GRANTED}); // answered once

        // Camera needs camera and storage; one denial denies the request.
        PermissionHelper.requestPermission(activity, PermissionHelper.cameraStorageRequest, g -> results.add("camera " + g));
        request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                request.requestedPermissions);
        // Code 18 is cameraStorageRequest; both permissions were requested together, and the
        // listener gets false because not every entry is granted.
        PermissionHelper.onRequestPermissionsResult(18, request.requestedPermissions, new int[]{GRANTED, DENIED});
        assertEquals(List.of("audio true", "camera false"), results);

        // An unknown code requests nothing and keeps no listener.
        PermissionHelper.requestPermission(activity, 99, g -> results.add("unknown " + g));
        // The last requested code is still 18, so code 99 made no platform request.
        assertEquals(18, shadowOf(activity).getLastRequestedPermission().requestCode);
        PermissionHelper.onRequestPermissionsResult(99, new String[]{"x"}, new int[]{GRANTED});
        assertFalse(PermissionHelper.checkSelfPermission(activity, 99));
        // Still two entries: code 99 neither stored a listener nor counted as granted.
        assertEquals(2, results.size());
    }
}
