package com.ixvinix.pt.adp.extension

import org.json.JSONObject

/**
 * Returns the string for [key], or null if the key is absent (getString would throw instead).
 */
fun JSONObject.getStringOrNull(key: String): String? {
    // A key mapped to JSON null still passes has().
    return if (has(key)) getString(key) else null
}
