/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package com.branelin.common.logging;

import android.util.Log;

/**
 * The SDK's debug log.
 */
public class Debug {
    private static final String TAG = "Branelin";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
