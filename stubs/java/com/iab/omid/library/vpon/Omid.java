// Stand-in for the IAB Open Measurement SDK (not served by any registry): com.iab.omid.library.vpon.Omid,
// only the members this app calls.
package com.iab.omid.library.vpon;

import android.content.Context;

public final class Omid {
    private static volatile boolean active;

    private Omid() {}

    public static void activate(Context context) {
        if (context == null) throw new IllegalArgumentException("Application Context cannot be null");
        active = true;
    }

    public static boolean isActive() {
        return active;
    }
}
