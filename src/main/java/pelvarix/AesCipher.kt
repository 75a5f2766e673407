/*
 * Encrypts text with AES and returns Base64. The short overload decodes a Base64 key, then passes
 * CBC mode, PKCS5 padding and a 16-byte zero IV to the general overload.
 */
package pelvarix

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

internal class AesCipher {
    companion object {
        private val zeroIv = IvParameterSpec(ByteArray(16))

        fun encrypt(key: String, text: String): String {
            return encrypt("AES/CBC/PKCS5Padding", text, SecretKeySpec(Base64.decode(key, Base64.DEFAULT), "AES"), zeroIv)
        }

        fun encrypt(algorithm: String, inputText: String, key: SecretKeySpec, iv: IvParameterSpec): String {
            val cipher = Cipher.getInstance(algorithm)
            cipher.init(Cipher.ENCRYPT_MODE, key, iv)
            val encVal = cipher.doFinal(inputText.toByteArray())
            // NO_WRAP keeps the Base64 output on one line with no trailing newline.
            return Base64.encodeToString(encVal, Base64.NO_WRAP)
        }
    }
}
