/*
 * Checks and requests a fixed set of permissions, each keyed by a request code, and reports the
 * outcome to a one-shot listener. requestPermission maps the code to permission names, or for the
 * overlay code opens the overlay settings screen. It then stores the listener in pendingListeners
 * under that code. onRequestPermissionsResult and onActivityResult look up, remove and call that
 * listener, so no listener fires unless results are passed to them. The map is static and shared,
 * and a new request with a pending code replaces the earlier listener.
 */
package com.branelin.common.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.branelin.common.logging.Debug;

import java.lang.reflect.Method;

@TargetApi(Build.VERSION_CODES.M)
public class PermissionHelper
{
    public interface OnPermissionsResultListener {
        void onRequestPermissionsResult(boolean granted);
    }

    // Records
    public static final int recordAudioRequest = 17;

    // Picture
    public static final int cameraStorageRequest = 18;

    public static final int recordAudioLegacyRequest = 19;

    public static final int readStorageRequest = 20;

    @Deprecated
    public static final int overlayRequest = 21;

    /**
     * Each entry is removed just before its listener is called, so a registration fires at most
     * once.
     */
    private static SparseArray<OnPermissionsResultListener> pendingListeners = new SparseArray<>();

    @Deprecated
    private static boolean canDrawOverlayViews(Context context)
    {
        // Falls back to reflection when Settings.canDrawOverlays is not available.
        try {
            // NoSuchMethodError is caught for platforms whose Settings lacks canDrawOverlays.
            return Settings.canDrawOverlays(context);
        }
        catch (NoSuchMethodError noSuchMethodError)
        {
            return canDrawOverlaysUsingReflection(context);
        }
    }

    @Deprecated
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean canDrawOverlaysUsingReflection(Context context)
    {
        try
        {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Class<?> aClass = AppOpsManager.class;
            // checkOp takes an op, a uid and a package name; a result of 0,
            // AppOpsManager.MODE_ALLOWED, counts as granted, and any other mode or any exception
            // counts as denied.
            Method method = aClass.getMethod("checkOp", new Class[]{int.class, int.class, String.class});
            // 24 is the app-op for drawing over other apps
            Object object = method.invoke(manager, 24, Binder.getCallingUid(), context.getApplicationContext().getPackageName());
            return ((int) object == 0);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Both audio codes check RECORD_AUDIO, the camera code needs both CAMERA and
     * WRITE_EXTERNAL_STORAGE, and an unknown code gives false.
     */
    public static boolean checkSelfPermission(Activity activity, int request)
    {
        switch (request)
        {
            case PermissionHelper.recordAudioRequest:
            case PermissionHelper.recordAudioLegacyRequest:

                return ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;

            case PermissionHelper.cameraStorageRequest:

                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                {
                    return false;
                }

                return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

            case PermissionHelper.readStorageRequest:

                return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

            case PermissionHelper.overlayRequest:

                return PermissionHelper.canDrawOverlayViews(activity);
        }

        return false;
    }

    /**
     * Handles only the overlay code and returns true when it consumed the result, so the caller
     * can handle other codes. The result code is ignored, and the listener gets a fresh overlay
     * check.
     */
    @Deprecated
    public static boolean onActivityResult(Context context, int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == PermissionHelper.overlayRequest)
        {
            OnPermissionsResultListener listener = PermissionHelper.pendingListeners.get(PermissionHelper.overlayRequest);
            if (listener != null)
            {
                PermissionHelper.pendingListeners.remove(PermissionHelper.overlayRequest);
                listener.onRequestPermissionsResult(PermissionHelper.canDrawOverlayViews(context));

                return true;
            }
        }

        return false;
    }

    public static void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        Debug.log("***onRequestPermissionsResult");

        // An empty result returns at once and leaves the listener registered for a later result
        // with the same code.
        if (grantResults.length == 0)
        {
            return;
        }

        OnPermissionsResultListener listener = PermissionHelper.pendingListeners.get(requestCode);

        if (listener != null)
        {
            PermissionHelper.pendingListeners.remove(requestCode);

            // Any denied entry reports false; camera granted with storage denied gives false, and
            // only all-granted gives true.
            for (int grantResult : grantResults)
            {
                if (grantResult != PackageManager.PERMISSION_GRANTED)
                {
                    listener.onRequestPermissionsResult(false);
                    return;
                }
            }

            listener.onRequestPermissionsResult(true);
        }
    }

    /**
     * Unknown codes return without storing the listener, so it is never called.
     */
    public static void requestPermission(Activity activity, int requestCode, OnPermissionsResultListener listener)
    {
        String[] permission;

        switch (requestCode)
        {
            case PermissionHelper.recordAudioRequest:
            case PermissionHelper.recordAudioLegacyRequest:

                permission = new String[]{ Manifest.permission.RECORD_AUDIO };

                break;

            case PermissionHelper.cameraStorageRequest:

                permission = new String[]{
                    Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE
                };

                break;

            case PermissionHelper.readStorageRequest:

                permission = new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE };

                break;

            case PermissionHelper.overlayRequest:

                Intent intent = new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())
                );

                // The overlay permission has no runtime dialog, so the settings screen is opened
                // and its result returns through onActivityResult.
                activity.startActivityForResult(intent, PermissionHelper.overlayRequest);
                pendingListeners.put(requestCode, listener);

                return;

            default:

                return;
        }

        // The request and the stored listener share one code, so onRequestPermissionsResult can
        // find it.
        ActivityCompat.requestPermissions(activity, permission, requestCode);
        pendingListeners.put(requestCode, listener);
    }
}
