/*
 * Checks that TWMMobileAds.init creates an AES key and IV once, keeps them encrypted in shared
 * preferences and serves them through getAttribute. init runs in a coroutine, so each call is
 * followed by awaitInit before reading. A local AndroidKeyStore provider is installed before each
 * test because storing and reading both go through it.
 */
package com.ixvinix.pt.adp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.ixvinix.pt.util.AesCipher;

import java.security.Security;

import kotlin.sequences.SequencesKt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.keystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class TWMMobileAdsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void keyStore() {
        AndroidKeyStoreProvider.install();
    }

    /** init runs on Dispatchers.Default: wait (bounded) until its coroutine is done. */
    private static void awaitInit() throws InterruptedException {
        // Polls until the companion's job has no child coroutines left or 30 seconds pass; it does
        // not fail on timeout and leaves that to the assertions.
        long end = System.currentTimeMillis() + 30_000;
        while (SequencesKt.count(TWMMobileAds.Companion.getJob().getChildren()) > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    @Test
    public void initStoresKeyAndIvOnce() throws Exception {
        TWMMobileAds.init(context);
        awaitInit();
        String key = TWMMobileAds.getAttribute(context, "KEY");
        String iv = TWMMobileAds.getAttribute(context, "IV");
        // 32 bytes make an AES-256 key and 16 bytes a CBC IV; a 20-byte text pads to two 16-byte
        // blocks, 32 bytes.
        assertEquals(32, key.getBytes(UTF_8).length);
        assertEquals(16, iv.getBytes(UTF_8).length);
        assertEquals(32, AesCipher.encrypt("twenty bytes of text", key, iv).length);
        // Kept encrypted on disk.
        assertFalse(context.getSharedPreferences("TASharedPref", Context.MODE_PRIVATE).getAll().containsValue(key));
        assertNull(TWMMobileAds.getAttribute(context, "missing"));

        // A stored key and IV are kept.
        TWMMobileAds.init(context);
        awaitInit();
        assertEquals(key, TWMMobileAds.getAttribute(context, "KEY"));
        assertEquals(iv, TWMMobileAds.getAttribute(context, "IV"));

        // Without a key store the store cannot open: null.
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
        // getAttribute gives null instead of throwing once the key store provider is gone.
        assertNull(TWMMobileAds.getAttribute(context, "KEY"));
    }
}
