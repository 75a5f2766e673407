/*
 * Sends each message to the Android debug log under one tag.
 */
package unnamed;

import android.util.Log;

public class AdLog {

    public static void log(String message) {
        Log.d("Velsavia", message);
    }
}
