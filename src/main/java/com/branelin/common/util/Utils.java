/*
 * Static helpers: a bit-mask flag test, a process-wide id counter, and a lowercase hex SHA-1
 * digest of a string's UTF-8 bytes.
 */
package com.branelin.common.util;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class Utils {
    private static final AtomicLong uniqueIdCounter = new AtomicLong(1);

    public static boolean bitMaskContainsFlag(int bitMask, int flag) {
        return (bitMask & flag) != 0;
    }

    public static long generateUniqueId() {
        // getAndUpdate returns the value before the update, so ids run 1, 2, 3 and so on. After
        // Long.MAX_VALUE - 1 is handed out, the counter restarts at 1, so zero and negatives never
        // appear.
        return uniqueIdCounter.getAndUpdate((current) ->
                current + 1 <= Long.MAX_VALUE - 1 ? current + 1 : 1);
    }

    public static String sha1(final String text) {
        StringBuilder sb = new StringBuilder();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] textBytes = text.getBytes("UTF-8");
            md.update(textBytes, 0, textBytes.length);
            byte[] sha1hash = md.digest();
            for (byte b : sha1hash) {
                // Each byte becomes two hex digits, so SHA-1's 20 bytes give 40 characters.
                sb.append(String.format("%02X", b));
            }
        } catch (Exception ignored) {
            // Any exception, including one from a null text, yields an empty string instead of a
            // digest.
            return "";
        }
        return sb.toString().toLowerCase(Locale.US);
    }
}
