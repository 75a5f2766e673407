/*
 * Tests WebViewHelper's file-chooser flow on a Robolectric activity: onShowFileChooser launches a
 * picker or asks for permissions, and onActivityResult or a permission result then delivers one
 * answer to the page's callback. Each answer is appended to answers, so each step checks the
 * list's size and its newest entry. Installed apps are faked by registering ResolveInfo entries,
 * built by app, on the shadow package manager.
 */
package com.branelin.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewHelperTest {
    private Activity activity;
    private WebViewHelper helper;
    /**
     * Every Uri[] the helper hands to the page's value callback, in order; a null entry means the
     * page was told no file.
     */
    private final List<Uri[]> answers = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        helper = new WebViewHelper(activity);
    }

    /**
     * A minimal resolver entry whose component flattens to package/package.Main, e.g.
     * com.notes/com.notes.Main; IntentHelperTest uses it too.
     */
    static ResolveInfo app(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        return info;
    }

    private static WebChromeClient.FileChooserParams params(boolean capture, String... acceptTypes) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return acceptTypes; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            // createIntent uses only the first accept type.
            public Intent createIntent() { return IntentHelper.createGetContent(acceptTypes[0]); }
        };
    }

    private boolean choose(boolean capture, String acceptType) {
        // The WebView argument is null; the callback appends to answers.
        return helper.onShowFileChooser(null, answers::add, params(capture, acceptType));
    }

    @Test
    public void pickedFileCameraShotAndCancelAnswerThePage() {
        // Nothing installed can pick a file: the page is answered with null at once.
        assertTrue(choose(false, "image/*"));
        // With no resolvers the helper answers null synchronously and still returns true.
        assertNull(answers.get(0));

        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), app("com.camera"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(IntentHelper.createGetContent("image/*"), app("com.files"));
        assertTrue(choose(false, "image/*"));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 2 belongs to the picker; the chooser's first initial intent is the camera
        // capture, with an EXTRA_OUTPUT file already created.
        assertEquals(2, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        Parcelable[] initial = started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        Uri cameraUri = ((Intent) initial[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // findImagePath maps the camera's content URI back to a file, which exists before any shot
        // is taken.
        File placeholder = new File(WebViewHelper.findImagePath(activity, cameraUri));
        assertTrue(placeholder.exists());
        Uri picked = Uri.parse("content://com.files/doc/1");
        assertTrue(helper.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(picked)));
        assertArrayEquals(new Uri[]{picked}, answers.get(1));
        // A picked file wins over the camera file, which is then deleted.
        assertFalse(placeholder.exists()); // the unused capture file is dropped

        // A camera shot comes back without data: storage may not be read, and a denial answers null.
        choose(false, "image/*");
        shadowOf(activity).getNextStartedActivityForResult();
        // No data means a camera shot; without READ_EXTERNAL_STORAGE the helper requests it first
        // and returns true, answering only after the permission result.
        assertTrue(helper.onActivityResult(2, Activity.RESULT_OK, null));
        PermissionHelper.onRequestPermissionsResult(PermissionHelper.readStorageRequest,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // The denial gives the third answer, null.
        assertEquals(3, answers.size());
        assertNull(answers.get(2));

        // Its file is the answer once storage may be read.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        choose(false, "image/*");
        started = shadowOf(activity).getNextStartedActivityForResult();
        cameraUri = ((Intent) started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0])
                .getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(helper.onActivityResult(2, Activity.RESULT_OK, null));
        // Once granted, no request is made and the camera URI is the answer at once.
        assertArrayEquals(new Uri[]{cameraUri}, answers.get(3));

        choose(false, "image/*");
        // A cancelled result returns false yet still answers null, so the page isn't left waiting.
        assertFalse(helper.onActivityResult(2, Activity.RESULT_CANCELED, null));
        assertNull(answers.get(4));
    }

    @Test
    public void deniedCameraAndUnknownRequestCode() {
        // Capture asks for the camera first; a denial starts no chooser and answers the page with null.
        assertTrue(choose(true, "image/*"));
        // Capture first requests camera and storage; Robolectric records that request as a started
        // activity with cameraStorageRequest as its code.
        assertEquals(PermissionHelper.cameraStorageRequest, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        PermissionHelper.onRequestPermissionsResult(PermissionHelper.cameraStorageRequest,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // After the denial nothing is launched.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        // (No camera file here: FileProvider keeps the first cache root it sees in the JVM, and
        // each Robolectric test has its own.)
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(IntentHelper.createGetContent("text/*"), app("com.files"));
        assertTrue(choose(false, "text/*"));

        // An unknown request code is refused with false and leaves the pending callback untouched.
        assertFalse(helper.onActivityResult(99, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://x/1"))));
        assertEquals(1, answers.size());
        // A picker that comes back without data answers the page with null.
        assertTrue(helper.onActivityResult(2, Activity.RESULT_OK, null));
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }
}
