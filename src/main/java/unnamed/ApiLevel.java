/*
 * Wraps an SDK version number so the running level, from current, can be compared with named
 * constants.
 */
package unnamed;

import android.os.Build;

/**
 * An Android API level, compared by number.
 */
public class ApiLevel {

    public static final ApiLevel ICE_CREAM_SANDWICH = new ApiLevel(Build.VERSION_CODES.ICE_CREAM_SANDWICH);

    private final int level;

    private ApiLevel(int level) {
        this.level = level;
    }

    public static ApiLevel current() {
        return new ApiLevel(Build.VERSION.SDK_INT);
    }

    /**
     * Equal levels count as reached.
     */
    public boolean isAtLeast(ApiLevel other) {
        return level >= other.level;
    }
}
