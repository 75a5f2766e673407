/*
 * Exercises the process-wide MemoryStore singleton and its parameter holders, which are inner
 * classes created through a store instance. The store is shared between tests, so the first test
 * removes the entry it adds and the second adds nothing.
 */
package com.ixvinix.pt.adp.view.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MemoryStoreTest {

    @Test
    public void keepsAdParamsByKey() {
        MemoryStore store = MemoryStore.getInstance();
        assertSame(store, MemoryStore.getInstance());
        // The constructor stores the unit id under adunitId, as got.get shows below.
        MemoryStore.NativeAdParams params = store.new NativeAdParams("unit-1");
        params.put("width", 300);
        store.put("native", params);
        assertTrue(store.contains("native"));
        MemoryStore.BaseAdParams got = (MemoryStore.BaseAdParams) store.get("native");
        assertEquals("unit-1", got.get("adunitId"));
        assertEquals(300, got.get("width"));
        store.remove("native");
        assertFalse(store.contains("native"));
        assertNull(store.get("native"));

        // Even with a null unit id the holder has an adunitId entry and a kbnpm flag set to FALSE;
        // removing null is ignored, so one entry is left after kbnpm goes.
        MemoryStore.KbnpmAdParams kbnpm = store.new KbnpmAdParams(null);
        assertEquals(Boolean.FALSE, kbnpm.get("kbnpm"));
        assertTrue(kbnpm.params.containsKey("adunitId"));
        kbnpm.remove(null);
        kbnpm.remove("kbnpm");
        assertEquals(1, kbnpm.params.size());
    }

    @Test
    public void nullKeysAndValues() {
        MemoryStore store = MemoryStore.getInstance();
        assertFalse(store.contains(null));
        assertNull(store.get(null));
        store.remove(null);
        // Null lookups and removals are tolerated, but put rejects a null key or a null value with
        // NullPointerException.
        assertThrows(NullPointerException.class, () -> store.put("key", null));
        assertThrows(NullPointerException.class, () -> store.put(null, "value"));
    }
}
