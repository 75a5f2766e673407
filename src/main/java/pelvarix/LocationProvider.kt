/*
 * Reads the device's last known location from the system LocationManager and picks the provider
 * according to which location permissions the app holds. Only one instance exists per process, and
 * it is built from the context passed to the first getInstance call. Contexts passed to later
 * calls are ignored.
 */
package pelvarix

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import java.lang.ref.WeakReference

class LocationProvider(context: Context?) : BaseContextHolder(WeakReference(context)) {

    /**
     * Null when the context is null or the service cast fails, and in that case getLocation always
     * returns null.
     */
    private val locationManager = context?.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    companion object Factory {
        @Volatile
        private lateinit var singletonInstance: LocationProvider

        fun getInstance(context : Context?): LocationProvider {
            // Holding the lock makes check-and-create one atomic step, so two threads cannot each
            // build an instance.
            synchronized(this) {
                if (!::singletonInstance.isInitialized) {
                    singletonInstance = LocationProvider(context)
                }
                return singletonInstance
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun getLocation(): Location? {
        if (locationManager != null) {
            val permissionFlags = permissionHelper.getLocationPermissionFlags()
            // Zero means neither coarse nor fine location is granted, so no lookup happens. A
            // value of 2 or 3 includes fine access.
            if (permissionFlags > 0) {
                Logger.debug("VponLocation", "getLastKnownLocation.score-1 : $permissionFlags")
                // Fine location granted: use the passive provider, otherwise the network one
                val locationProvider = if (permissionFlags >= 2) {
                    LocationManager.PASSIVE_PROVIDER
                } else {
                    LocationManager.NETWORK_PROVIDER
                }
                // This can still be null when the chosen provider has no cached fix.
                return locationManager.getLastKnownLocation(locationProvider)
            }
        }
        Logger.debug("VponLocation", "getLastKnownLocation.score-0 : 0")
        return null
    }
}
