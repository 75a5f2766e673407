/*
 * Reports which runtime permissions the host app holds by asking the PackageManager about the
 * app's own package name. Location and storage results come back as additive flags, so callers can
 * tell coarse from fine, or read from write. The has* methods answer yes or no for one permission
 * each. The context is held weakly, so once it is gone every check returns false and every flag
 * method returns 0.
 */
package pelvarix

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.annotation.RequiresApi
import java.lang.ref.WeakReference

class PermissionHelper(context: Context?) {

    /**
     * A weak reference, so the helper does not keep a context alive. It is read again on each
     * check.
     */
    private val contextRef: WeakReference<Context?> = WeakReference(context)

    // 1 = read granted, 2 = write granted, 3 = both
    fun getStoragePermissionFlags(): Int {
        var permissionFlags = 0
        // Each check passes a single permission, so requireAll has no effect here. Both granted
        // gives 1 + 2 = 3.
        if (isPermissionGranted(true, "android.permission.READ_EXTERNAL_STORAGE")) permissionFlags += 1
        if (isPermissionGranted(true, "android.permission.WRITE_EXTERNAL_STORAGE")) permissionFlags += 2

        return permissionFlags
    }

    // 1 = coarse granted, 2 = fine granted, 3 = both
    fun getLocationPermissionFlags(): Int {
        // LocationProvider treats any result of 2 or more as fine access and picks its provider
        // from that.
        var permissionFlags = 0
        if (isPermissionGranted(true, "android.permission.ACCESS_COARSE_LOCATION")) permissionFlags += 1
        if (isPermissionGranted(true, "android.permission.ACCESS_FINE_LOCATION")) permissionFlags += 2
        return permissionFlags
    }

    /**
     * When [requireAll] is false, one granted permission is enough; otherwise all must be granted.
     */
    fun isPermissionGranted(requireAll: Boolean, vararg permissionName: String): Boolean {
        try {
            // A collected context gives false instead of throwing.
            val packageManager = contextRef.get()?.packageManager ?: return false
            val packageName = contextRef.get()?.packageName ?: return false
            var grantedCounts = 0
            val permissionLength = permissionName.size
            // checkPermission is called twice for each name, once for the log line and once for
            // the count.
            permissionName.forEach {
                Logger.debug("PermissionHelper", "packageManager.checkPermission($it, $packageName) : ${packageManager.checkPermission(it, packageName)}")
                if (packageManager.checkPermission(it, packageName) == PackageManager.PERMISSION_GRANTED)
                    ++grantedCounts
            }
            Logger.debug("PermissionHelper", "grantedCounts : $grantedCounts")
            Logger.debug("PermissionHelper", "permissionLength : $permissionLength")
            // Example with two names and one granted: with requireAll false this returns true;
            // with requireAll true, 1 is compared with 2 and the result is false. With no names at
            // all, 0 equals 0 and the result is true.
            if (grantedCounts > 0 && !requireAll) return true
            return grantedCounts == permissionLength
        } catch (e: Exception) {
            Logger.debug("PermissionHelper", "isPermissionGranted exception, return false")
            return false
        }
    }

    fun hasChangeWifiStatePermission(): Boolean = isPermissionGranted(true, Manifest.permission.CHANGE_WIFI_STATE)

    fun hasNetworkStatePermission(): Boolean = isPermissionGranted(true, Manifest.permission.ACCESS_NETWORK_STATE)

    /**
     * Call only on API 33 or later, where this permission exists.
     */
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    fun hasBasicPhoneStatePermission(): Boolean = isPermissionGranted(true, Manifest.permission.READ_BASIC_PHONE_STATE)

    fun hasPhoneStatePermission(): Boolean = isPermissionGranted(true, Manifest.permission.READ_PHONE_STATE)

    fun hasWifiStatePermission(): Boolean = isPermissionGranted(true, Manifest.permission.ACCESS_WIFI_STATE)

    companion object Factory
}
