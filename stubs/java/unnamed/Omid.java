// Stand-in for the IAB Open Measurement SDK (not served by any registry): the members this project calls.
package unnamed;

import android.content.Context;

public final class Omid {

    private static boolean active;

    public static void activate(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Application Context cannot be null");
        }
        active = true;
    }

    public static boolean isActive() {
        return active;
    }
}
