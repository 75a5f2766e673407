package com.branelin.common;

public class Branelin {
    public static final String VERSION = "3.5.7";

    public enum LocationAwareness {
        NORMAL,
        TRUNCATED,
        DISABLED
    }

    private static final int DEFAULT_LOCATION_PRECISION = 6;

    /**
     * Volatile so a value set on one thread is seen by readers on other threads without locking.
     */
    private static volatile LocationAwareness locationAwareness = LocationAwareness.NORMAL;
    private static volatile int locationPrecision = DEFAULT_LOCATION_PRECISION;

    public static LocationAwareness getLocationAwareness() {
        return locationAwareness;
    }

    public static int getLocationPrecision() {
        return locationPrecision;
    }

    public static void setLocationAwareness(final LocationAwareness locationAwareness) {
        Branelin.locationAwareness = locationAwareness;
    }

    /**
     * Sets the location precision.
     * <p>
     * The value will be clamped between 0 and 6 inclusive (the default value).
     *
     * @param precision the requested location precision
     */
    public static void setLocationPrecision(final int precision) {
        // For example, -3 becomes 0 and 9 becomes 6; values 0 through 6 pass unchanged.
        locationPrecision = Math.min(Math.max(0, precision), DEFAULT_LOCATION_PRECISION);
    }
}
