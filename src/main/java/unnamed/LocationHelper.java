package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.branelin.common.Branelin;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The device's last known location, as far as the location awareness setting allows.
 */
public class LocationHelper {

    /**
     * The newest last-known fix of the GPS and network providers, or null when awareness is
     * DISABLED, no location permission is granted or no provider has a fix. TRUNCATED cuts the
     * coordinates to the given number of decimal places.
     */
    public static Location getLastKnownLocation(Context context, int precision,
                                                Branelin.LocationAwareness awareness) {
        if (context == null || awareness == Branelin.LocationAwareness.DISABLED) {
            return null;
        }
        Location result = null;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            result = newer(lastKnown(context, locationManager, LocationManager.GPS_PROVIDER,
                            Manifest.permission.ACCESS_FINE_LOCATION),
                    lastKnown(context, locationManager, LocationManager.NETWORK_PROVIDER,
                            Manifest.permission.ACCESS_COARSE_LOCATION));
        }
        if (result != null && awareness == Branelin.LocationAwareness.TRUNCATED) {
            result = new Location(result);
            result.setLatitude(truncate(result.getLatitude(), precision));
            result.setLongitude(truncate(result.getLongitude(), precision));
        }
        return result;
    }

    private static Location lastKnown(Context context, LocationManager locationManager, String provider,
                                      String permission) {
        if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        try {
            return locationManager.getLastKnownLocation(provider);
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private static Location newer(Location first, Location second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return first.getTime() >= second.getTime() ? first : second;
    }

    private static double truncate(double value, int precision) {
        return BigDecimal.valueOf(value).setScale(precision, RoundingMode.DOWN).doubleValue();
    }
}
