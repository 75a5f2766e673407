/*
 * Connects a WebView's file-upload requests to Android activities. The openFileChooser variants
 * (single-Uri callback) and onShowFileChooser (Uri-array callback) store the pending callback and
 * build a list of capture intents chosen by accept type, plus a content-picking intent. They
 * launch that list through IntentHelper under one of two request codes. The host must forward
 * onActivityResult, which answers the stored callback with the picked URI, the camera output URI,
 * or null. The two callbacks and cameraImageUri are shared state, reset at each new request, and
 * PermissionHelper prompts can defer the launch or the result handling.
 */
package com.branelin.common.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.branelin.common.logging.Debug;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 影音、相機、檔案 WebView クラス
 */
public class WebViewHelper {
    /**
     * Request codes that route a result: the first is for the single-Uri callback, the second for
     * the Uri-array callback; handleResultOk switches on them.
     */
    private final static int requestFileChooserOld = 1;
    private final static int requestFileChooserNew = 2;

    private final static boolean enabled = false;
    /**
     * Pending page callbacks. Each is answered and then set to null so that the same request is
     * not answered twice.
     */
    private ValueCallback<Uri[]> filePathsCallback;
    private ValueCallback<Uri> filePathCallback;
    /**
     * Where the camera was told to write its photo; set while building camera intents and checked
     * when the result comes back.
     */
    private Uri cameraImageUri;
    private Activity activity;

    @TargetApi(8)
    public void openFileChooser(ValueCallback<Uri> filePathCallback) {
        if (activity == null) {
            return;
        }
        // With no accept type given, content of any type is requested.
        openFileChooser(filePathCallback, "*/*");
    }

    @TargetApi(11)
    public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType) {
        if (activity == null) {
            return;
        }
        // An earlier request still waiting is answered with null before its callback is replaced.
        if (this.filePathCallback != null) {
            this.filePathCallback.onReceiveValue(null);
        }

        cameraImageUri = null;
        this.filePathCallback = filePathCallback;
        startChooserForResult(acceptType, requestFileChooserOld);
    }

    @TargetApi(16)
    public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType, String capture) {
        // capture is only logged; the chooser is built from acceptType alone, and
        // startChooserForResult supplies the null-activity check.
        if (this.filePathCallback != null) {
            this.filePathCallback.onReceiveValue(null);
        }

        Debug.log("acceptType=" + acceptType);
        Debug.log("capture=" + capture);

        cameraImageUri = null;
        this.filePathCallback = filePathCallback;
        startChooserForResult(acceptType, requestFileChooserOld);
    }

    public WebViewHelper(final Activity activity) {
        this.activity = activity;
    }

    /**
     * Answers whichever callbacks are pending with null and clears them; used on cancellation, on
     * a failed launch and on a permission denial.
     */
    private void cancelFileUpload() {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }

        if (filePathsCallback != null) {
            filePathsCallback.onReceiveValue(null);
            filePathsCallback = null;
        }
    }

    private Intent createAudioRecordIntent() {
        return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
    }

    /**
     * Side effect: creates a temp image URI through ImageHelper and keeps it in cameraImageUri.
     * EXTRA_OUTPUT tells the camera to save there, and the flags let the camera app read and write
     * that URI.
     */
    @Nullable
    private Intent createCameraCaptureIntent() {
        Activity currentActivity = activity;
        if (currentActivity == null) {
            return null;
        }
        cameraImageUri = ImageHelper.createTempImageUri(currentActivity);
        Debug.log("cp=" + cameraImageUri.toString());
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return i;
    }

    private Intent createVideoCaptureIntent() {
        return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    }

    public static String findImagePath(Context context, Uri imageUri) {
        String path = null;
        if (imageUri.toString().startsWith("content://")) {
            path = ImageHelper.findTempImagePath(context, imageUri);
            if (!new File(path).exists()) {
                path = ImageHelper.findPublicImagePath(context, imageUri);
            }
        } else {
            path = imageUri.getPath();
        }
        return path;
    }

    /**
     * If the result intent carries a URI, that URI answers the pending callbacks, and a
     * zero-length camera file is removed. Otherwise, a pending camera URI answers them if its file
     * exists, and cancels them if not. Returns false only when neither applies, so the caller
     * falls back to the raw result.
     */
    private boolean handleCameraResult(final Intent intent) {
        Activity currentActivity = activity;
        if (currentActivity == null) {
            return false;
        }
        Debug.log("handleCameraResult");
        boolean result = false;
        if (intent != null && intent.getData() != null) {
            Debug.log("start upload:intent.getData()");
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(intent.getData());
                filePathCallback = null;
            }
            if (filePathsCallback != null) {
                filePathsCallback.onReceiveValue(new Uri[]{intent.getData()});
                filePathsCallback = null;
            }
            if (cameraImageUri != null) {
                File f = null;
                if (cameraImageUri.toString().startsWith("content://")) {
                    // The file is located the same way as in findImagePath's first step, so an
                    // empty placeholder can be detected.
                    f = new File(ImageHelper.findTempImagePath(activity, cameraImageUri));
                } else {
                    f = new File(cameraImageUri.getPath());
                }
                Debug.log("fp:" + f);
                if (f.exists() && f.length() == 0) {
                    f.delete();
                }
            }
            result = true;
        } else if (cameraImageUri != null) {
            File f = null;
            if (cameraImageUri.toString().startsWith("content://")) {
                f = new File(ImageHelper.findTempImagePath(activity, cameraImageUri));
            } else {
                f = new File(cameraImageUri.getPath());
            }
            Debug.log("fp:" + f);
            if (f.exists()) {
                Debug.log("start upload:" + cameraImageUri.toString());
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(cameraImageUri);
                    filePathCallback = null;
                }
                if (filePathsCallback != null) {
                    filePathsCallback.onReceiveValue(new Uri[]{cameraImageUri});
                    filePathsCallback = null;
                }
            } else {
                Debug.log("cancel upload:" + cameraImageUri.toString());
                cancelFileUpload();
            }
            cameraImageUri = null;
            result = true;
        }
        return result;
    }

    @TargetApi(21)
    private void handleChooserRequest(final WebChromeClient.FileChooserParams fileChooserParams) {
        final Context c = activity;
        if (c == null) {
            return;
        }
        PackageManager pm = c.getPackageManager();
        List<Intent> intents = new ArrayList<Intent>();

        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        if (acceptTypes != null) {
            for (int i = 0; i < acceptTypes.length; i++) {
                if (acceptTypes[i].equals("image/*")) {
                    IntentHelper.queryAll(pm, intents, createCameraCaptureIntent());
                } else if (acceptTypes[i].equals("video/*")) {
                    IntentHelper.queryAll(pm, intents, createVideoCaptureIntent());
                } else if (acceptTypes[i].equals("audio/*")) {
                    IntentHelper.queryAll(pm, intents, createAudioRecordIntent());
                }
            }
        }
        IntentHelper.queryAll(pm, intents, fileChooserParams.createIntent());

        startActivityForResult(intents, requestFileChooserNew);
    }

    private boolean handleResultOk(final int requestCode, final Intent data) {
        if (activity == null) {
            return false;
        }
        boolean result = false;
        switch (requestCode) {
            // Both branches answer their callback, with null when no data came back, and then
            // clear it. Unknown request codes return false.
            case requestFileChooserOld:
                Debug.log("onActivityResult:REQUEST_FILE_CHOOSER_OLD");
                // The camera path is tried first; only if it answered nothing does the result's
                // data URI, or null, go to the page.
                if (!handleCameraResult(data)) {
                    if (filePathCallback != null) {
                        filePathCallback.onReceiveValue(data == null ? null : data.getData());
                    }
                }
                filePathCallback = null;
                result = true;
                break;
            case requestFileChooserNew:
                Debug.log("onActivityResult:REQUEST_FILE_CHOOSER_NEW");
                Debug.log("intent:" + data);
                if (!handleCameraResult(data)) {
                    if (filePathsCallback != null) {
                        // parseResult turns the result intent into the Uri array the page expects.
                        filePathsCallback.onReceiveValue(data == null ? null : WebChromeClient.FileChooserParams.parseResult(Activity.RESULT_OK, data));
                    }
                }
                filePathsCallback = null;
                result = true;
                break;
        }
        return result;
    }

    /**
     * If IntentHelper reports the launch failed, the pending callbacks get null, so the page is
     * not left waiting.
     */
    private void startActivityForResult(List<Intent> intents, int requestCode) {
        if (activity == null) {
            return;
        }
        if (!IntentHelper.startActivityForResult(activity, intents, requestCode)) {
            cancelFileUpload();
        }
    }

    /**
     * Single-accept-type counterpart of handleChooserRequest for the older callbacks. It adds the
     * same capture intent by type, but builds the picker with IntentHelper.createGetContent.
     */
    private void startChooserForResult(String acceptType, int requestCode) {
        Context c = activity;
        if (c == null) {
            return;
        }
        PackageManager pm = c.getPackageManager();
        List<Intent> intents = new ArrayList<Intent>();

        if (acceptType.equals("image/*")) {
            IntentHelper.queryAll(pm, intents, createCameraCaptureIntent());
        } else if (acceptType.equals("video/*")) {
            IntentHelper.queryAll(pm, intents, createVideoCaptureIntent());
        } else if (acceptType.equals("audio/*")) {
            IntentHelper.queryAll(pm, intents, createAudioRecordIntent());
        }

        IntentHelper.queryAll(pm, intents, IntentHelper.createGetContent(acceptType));

        startActivityForResult(intents, requestCode);
    }

    /**
     * Only RESULT_OK is handled. A cancel or any other code answers the pending callbacks with
     * null and returns false. Returns false at once if no activity is set.
     */
    public boolean onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (activity == null) {
            return false;
        }
        boolean result = false;
        if (resultCode == Activity.RESULT_OK) {
            // A null result URI with a pending camera URI means the photo was saved to
            // cameraImageUri. Handling it first needs the read-storage permission.
            if ((data == null || data.getData() == null) && cameraImageUri != null) {
                if (PermissionHelper.checkSelfPermission(activity, PermissionHelper.readStorageRequest)) {
                    Debug.log("onActivityResult:RESULT_OK");
                    result = handleResultOk(requestCode, data);
                } else {
                    Debug.log("onActivityResult:RESULT_OK:requestPermission");
                    // Handling is deferred until the user answers the prompt and runs only if
                    // permission is granted; a denial answers the page with null. Returning true
                    // reports the result as taken.
                    PermissionHelper.requestPermission(activity, PermissionHelper.readStorageRequest, new PermissionHelper.OnPermissionsResultListener() {
                        @Override
                        public void onRequestPermissionsResult(boolean isGranted) {
                            if (isGranted) {
                                handleResultOk(requestCode, data);
                            } else {
                                cancelFileUpload();
                                // The camera URI is dropped as well, so a later request does not
                                // see it.
                                cameraImageUri = null;
                            }
                        }
                    });
                    result = true;
                }
            } else {
                Debug.log("onActivityResult:RESULT_OK");
                result = handleResultOk(requestCode, data);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Debug.log("onActivityResult:RESULT_CANCELED");
            cancelFileUpload();
            result = false;
        } else {
            Debug.log("onActivityResult:resultCode=" + resultCode);
            cancelFileUpload();
            result = false;
        }
        return result;
    }

    /**
     * Writes the console level, text, line and source to the debug log. Returning false leaves the
     * WebView's own console handling in place.
     */
    public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
        String logMsg = String.format(Locale.TAIWAN, "WebView Console> [%s] %s -- From line %d of %s",
                consoleMessage.messageLevel(), consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId());
        Debug.log(logMsg);
        return false;
    }

    /**
     * The JS dialog hooks all return false, which lets the WebView show its default dialogs.
     */
    public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
        return false;
    }

    public boolean onJsBeforeUnload(final WebView view, final String url, final String message, final JsResult result) {
        return false;
    }

    public boolean onJsConfirm(final WebView view, final String url, final String message, final JsResult result) {
        return false;
    }

    public boolean onJsPrompt(final WebView view, final String url, final String message, final String defaultValue, final JsPromptResult result) {
        return false;
    }

    @TargetApi(21)
    public boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> filePathsCallback, final WebChromeClient.FileChooserParams fileChooserParams) {
        Activity currentActivity = activity;
        if (currentActivity == null) {
            return false;
        }
        if (this.filePathsCallback != null) {
            this.filePathsCallback.onReceiveValue(null);
        }
        for (String acceptType : fileChooserParams.getAcceptTypes()) {
            Debug.log("acceptType=" + acceptType);
        }
        Debug.log("capture=" + fileChooserParams.isCaptureEnabled());

        cameraImageUri = null;
        this.filePathsCallback = filePathsCallback;

        // get permission before using camera
        if (fileChooserParams.isCaptureEnabled()) {
            for (String acceptType : fileChooserParams.getAcceptTypes()) {
                if (acceptType.equals("image/*")) {
                    if (!PermissionHelper.checkSelfPermission(activity, PermissionHelper.cameraStorageRequest)) {
                        PermissionHelper.requestPermission(activity, PermissionHelper.cameraStorageRequest, new PermissionHelper.OnPermissionsResultListener() {
                            @Override
                            public void onRequestPermissionsResult(boolean isGranted) {
                                if (isGranted) {
                                    handleChooserRequest(fileChooserParams);
                                } else {
                                    cancelFileUpload();
                                }
                            }
                        });
                        // Returning true tells the WebView the callback will be answered later,
                        // once the permission result arrives: by the chooser, or with null on a
                        // denial.
                        return true;
                    }
                    break;
                }
            }
        }
        handleChooserRequest(fileChooserParams);
        // true tells the WebView this helper owns the callback and will answer it.
        return true;
    }

    /**
     * Swaps the activity used for launches and permission checks; with null, the activity-guarded
     * methods return early and launch nothing.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
