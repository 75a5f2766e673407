/*
 * Encrypts a string with AES/CBC/PKCS5Padding, using a key and IV given as strings, and returns
 * the raw ciphertext.
 */
package com.ixvinix.pt.util

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AesCipher {
    @JvmStatic
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun encrypt(plainText: String, secretKey: String, iv: String): ByteArray {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // AES accepts keys of 16, 24 or 32 bytes and CBC needs a 16-byte IV; otherwise init
        // throws.
        val keySpec = SecretKeySpec(secretKey.toByteArray(), "AES")
        val ivParams = IvParameterSpec(iv.toByteArray(), 0, iv.length)
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParams)
        // Padding rounds up to whole 16-byte blocks, so 5 bytes of text become 16 and 16 bytes
        // become 32.
        return cipher.doFinal(plainText.toByteArray())
    }
}
