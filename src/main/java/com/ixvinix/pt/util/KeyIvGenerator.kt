package com.ixvinix.pt.util

import java.security.SecureRandom

/**
 * New random key and IV texts for [AesCipher.encrypt]: ASCII letters and digits, so each
 * character is one byte (a 32-byte AES-256 key, a 16-byte CBC IV).
 */
object KeyIvGenerator {
    private const val CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    private val random = SecureRandom()

    private fun text(length: Int): String =
        String(CharArray(length) { CHARS[random.nextInt(CHARS.length)] })

    /** A new key text of 32 bytes. */
    @JvmStatic
    fun newKey(): String = text(32)

    /** A new IV text of 16 bytes. */
    @JvmStatic
    fun newIv(): String = text(16)
}
