/*
 * Checks two AES helpers by decrypting their output with a plain AES/CBC/PKCS5Padding cipher built
 * in decrypt.
 */
package com.ixvinix.pt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AesCipherTest {

    private static String decrypt(byte[] sealed, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return new String(cipher.doFinal(sealed));
    }

    @Test
    public void twmEncryptsWithKeyAndIvText() throws Exception {
        String key = "0123456789abcdef0123456789abcdef";
        String iv = "fedcba9876543210";
        // The key and IV strings are used as their bytes, 32 for AES-256 and 16 for the IV; the
        // 9-byte text pads to one 16-byte block.
        byte[] sealed = AesCipher.encrypt("hello twm", key, iv);
        assertEquals(16, sealed.length);
        assertEquals("hello twm", decrypt(sealed, key.getBytes(), iv.getBytes()));
        // A full block gains a block of padding.
        assertEquals(32, AesCipher.encrypt("sixteen bytes!!!", key, iv).length);
        // A 9-byte key is refused when the cipher is set up, and an 8-byte IV as well.
        assertThrows(InvalidKeyException.class, () -> AesCipher.encrypt("x", "short key", iv));
        assertThrows(InvalidAlgorithmParameterException.class, () -> AesCipher.encrypt("x", key, "short iv"));
    }

    @Test
    public void vponEncryptsWithBase64KeyAndZeroIv() throws Exception {
        byte[] key = "0123456789abcdef".getBytes();
        // This helper takes the key as Base64 text and returns Base64 text: 10 bytes pad to one
        // 16-byte block, which encodes to 24 characters. Decrypting with a 16-byte zero IV shows
        // that is the IV it used.
        String sealed = pelvarix.AesCipher.Companion.encrypt(Base64.encodeToString(key, Base64.DEFAULT), "hello vpon");
        assertEquals(24, sealed.length());
        assertEquals("hello vpon", decrypt(Base64.decode(sealed, Base64.NO_WRAP), key, new byte[16]));
    }
}
