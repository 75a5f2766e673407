/*
 * Keeps a process-wide key-value cache, reached through one lazily created shared instance, with
 * put, lookup, containment check and removal. The inner classes hold per-ad-unit parameter maps
 * seeded with the ad unit id; being non-static, each must be created from a MemoryStore instance.
 */
package com.ixvinix.pt.adp.view.internal;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class MemoryStore {
    public static final Object lock = new Object();

    public static volatile MemoryStore instance;
    public final ConcurrentHashMap cache = new ConcurrentHashMap<>();

    public void put(String key , Object object){
        cache.put(key,object);
    }

    public boolean contains(String key){
        try {
            return cache.containsKey(key);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Creation is guarded by lock, so concurrent first calls build only one instance; the volatile
     * field makes that instance visible to threads that read it after the block.
     */
    public static MemoryStore getInstance() {
        synchronized(lock) {
            if (instance == null) {
                instance = new MemoryStore();
            }
        }

        return instance;
    }

    /**
     * ConcurrentHashMap throws on a null key; here that yields null, the same as an absent key,
     * while put has no such catch.
     */
    public Object get(String key) {
        try {
            return cache.get(key);
        } catch (Exception ex) {
            return null;
        }
    }

    public void remove(String key) {
        try {
            cache.remove(key);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public abstract class BaseAdParams {
        public HashMap params = new HashMap();

        public void put(String key, Object value) {
            this.params.put(key, value);
        }

        public Object get(String key) {
            return this.params.get(key);
        }

        /**
         * Every parameter map starts with the ad unit id under the adunitId key, even when that id
         * is null.
         */
        public BaseAdParams(String adunitId) {
            this.params.put("adunitId", adunitId);
        }

        public void remove(String key) {
            if (key != null) {
                this.params.remove(key);
            }

        }
    }

    public class NativeAdParams extends BaseAdParams {
        public NativeAdParams(String adunitId) {
            super(adunitId);
        }
    }

    public class InreadAdParams extends BaseAdParams {
        public InreadAdParams(String adunitId) {
            super(adunitId);
        }
    }

    public class VideoAdParams extends BaseAdParams {
        public VideoAdParams(String adunitId) {
            super(adunitId);
        }
    }

    public class KbnpmAdParams extends BaseAdParams {
        public KbnpmAdParams(String adunitId) {
            super(adunitId);
            this.put("kbnpm", Boolean.FALSE);
        }
    }
}
