package com.simple.apps.recorder.screen.cache.utils;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Two-level object cache: a bounded hard-reference LRU map backed by a soft-reference map.
 */
public class ObjectCache {
    public static final int DEFAULT_DELAY_BEFORE_PURGE = 10 * 1000; // in milliseconds
    public static final int DEFAULT_HARD_CACHE_CAPACITY = 50;

    /**
     * Maximum number of entries in the hard map; any entry beyond this is moved into the soft map.
     */
    private int HARD_CACHE_CAPACITY;

    private final HashMap<String, Object> sHardObjectCache;
    private final ConcurrentHashMap<String, SoftReference<Object>> sSoftObjectCache;

    public ObjectCache() {
        this(DEFAULT_HARD_CACHE_CAPACITY, DEFAULT_DELAY_BEFORE_PURGE);
    }

    /**
     * delayBeforePurge is accepted but not stored or used.
     */
    public ObjectCache(int cacheSize, int delayBeforePurge) {
        super();
        HARD_CACHE_CAPACITY = cacheSize;
        // Access-ordered LinkedHashMap, so get() alone already refreshes recency. Initial capacity
        // is half the limit, e.g. 25 for 50.
        sHardObjectCache = new LinkedHashMap<String, Object>(HARD_CACHE_CAPACITY / 2, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
                // Checked after each insert, so at most one eldest entry leaves per put. It still
                // references sSoftObjectCache, which is assigned later in the constructor; this is
                // safe only because no put happens before construction ends.
                if (size() > HARD_CACHE_CAPACITY) {
                    // Entries push-out of hard reference cache are transferred to soft reference cache
                    sSoftObjectCache.put(eldest.getKey(), new SoftReference<>(eldest.getValue()));

                    return true;
                } else
                    return false;
            }
        };
        // ConcurrentHashMap rejects null keys, so an eviction with a null key would throw here.
        sSoftObjectCache = new ConcurrentHashMap<>(HARD_CACHE_CAPACITY / 2);
    }

    public void addObjectToCache(String key, Object object) {
        // Null objects are ignored, so a null put never clears an existing entry.
        if (object != null) {
            synchronized (sHardObjectCache) {
                sHardObjectCache.put(key, object);
            }
        }
    }

    public void removeObjectFromCache(String key) {
        synchronized (sHardObjectCache) {
            sHardObjectCache.remove(key);
            // An older value pushed out to the soft map goes too, or a lookup would return it.
            sSoftObjectCache.remove(key);
        }
    }

    public Object getObjectFromCache(String key) {
        // First try the hard reference cache
        synchronized (sHardObjectCache) {
            final Object object = sHardObjectCache.get(key);
            if (object != null) {
                // Object found in hard cache
                // Move element to the most recently used position, so that it is removed last
                sHardObjectCache.remove(key);
                sHardObjectCache.put(key, object);
                return object;
            }
        }

        // Then try the soft reference cache
        SoftReference<Object> objectReference = sSoftObjectCache.get(key);
        if (objectReference != null) {
            final Object object = objectReference.get();
            if (object != null) {
                // Object found in soft cache
                return object;
            } else {
                // Soft reference has been Garbage Collected
                sSoftObjectCache.remove(key);
            }
        }

        return null;
    }

    public void clearCache() {
        synchronized (sHardObjectCache) {
            sHardObjectCache.clear();
        }
        sSoftObjectCache.clear();
    }

}
