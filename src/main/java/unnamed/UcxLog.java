/*
 * Thin wrappers over android.util.Log at debug, warning and error priority, all under one tag;
 * debug can also log a throwable.
 */
package unnamed;

import android.util.Log;

public class UcxLog {

    private static final String TAG = "Velsavia";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void debug(String message, Throwable throwable) {
        Log.d(TAG, message, throwable);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
