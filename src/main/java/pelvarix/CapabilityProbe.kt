package pelvarix

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.lang.ref.WeakReference

/**
 * What the device can do: telephony, and which network it is on as far as the app's permissions
 * let it see.
 */
class CapabilityProbe private constructor(context: Context?) {
    private val contextRef = WeakReference(context)
    private val permissions = PermissionHelper(context)

    /** Telephony (SMS and calls) is present on the device. */
    fun hasTelephony(): Boolean =
        contextRef.get()?.packageManager?.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) == true

    fun isPhoneAvailable(): Boolean = hasTelephony() && permissions.hasPhoneStatePermission()

    fun isWifiAvailable(): Boolean = permissions.hasWifiStatePermission()

    fun isNetworkAvailable(): Boolean = permissions.hasNetworkStatePermission()

    /**
     * 0 on Wi-Fi, 1 on a cellular network, -1 otherwise or when the network state can't be read.
     */
    fun getNetworkType(): Int {
        if (!isNetworkAvailable()) return -1
        val manager = contextRef.get()?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val capabilities = manager?.getNetworkCapabilities(manager.activeNetwork) ?: return -1
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
            else -> -1
        }
    }

    companion object {
        @Volatile
        private var instance: CapabilityProbe? = null

        /** The first context passed is kept, like the other SDK singletons. */
        fun getInstance(context: Context?): CapabilityProbe = synchronized(this) {
            instance ?: CapabilityProbe(context).also { instance = it }
        }

        /** A probe on the given context, not shared. */
        fun forContext(context: Context?): CapabilityProbe = CapabilityProbe(context)
    }
}
