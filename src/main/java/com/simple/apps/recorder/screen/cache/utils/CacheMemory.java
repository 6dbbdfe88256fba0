/*
 * Keeps bitmaps in memory under string keys, using an LruCache measured in kilobytes as the first
 * level and a synchronized map of soft references as the second. Every bitmap that leaves the LRU
 * cache goes into the soft map through entryRemoved, so lookups can fall back to it until the
 * garbage collector clears the bitmap. A bitmap can leave by eviction, by being replaced or by
 * explicit removal. The remove and clear paths must empty the soft map after touching the LRU
 * cache, because the LRU call itself refills it.
 */
package com.simple.apps.recorder.screen.cache.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmap cache kept in memory; entries evicted from the LRU cache stay reachable through soft references.
 */
public class CacheMemory extends CacheFactory {
    private final static String TAG = "CacheMemoryTag";
    private LruCache<String, Bitmap> mMemoryCache;
    private CacheDisk mDiskCache;
    private Map<String, SoftReference<Bitmap>> mReusableBitmaps;

    public CacheMemory(Context context) {
        this(context, 0.9f);
    }

    /**
     * fraction is the share of the heap limit given to the cache. With maxMemory at 256 MB, 262144
     * KB × 0.9 gives a budget of 235929 KB.
     */
    public CacheMemory(Context context, float fraction) {
        int memoryClass = (int) (Runtime.getRuntime().maxMemory() / 1024);// in kilobytes
        int cacheSize = (int) (memoryClass * fraction);
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Integer division drops the remainder: a 1920×1080 ARGB_8888 bitmap of 8294400
                // bytes counts as 8100, and one under 1024 bytes comes out as 0.
                int bitmapSize = getBitmapSize(value) / 1024;
                // Size in kilobytes, at least 1 per entry
                return bitmapSize == 0 ? 1 : bitmapSize;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                // Runs not only on eviction but also when remove() or put() displaces a key.
                // mReusableBitmaps is assigned after this cache is built, but the callback only
                // fires on later changes, so it is set by then.
                mReusableBitmaps.put(key, new SoftReference<>(oldValue));
                super.entryRemoved(evicted, key, oldValue, newValue);
            }
        };
        mDiskCache = null;
        mReusableBitmaps = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
    }

    /**
     * Tries the allocation size first, then the byte count, then row bytes times height, moving on
     * whenever a call throws an Exception.
     */
    public static int getBitmapSize(Bitmap value) {
        try {
            return value.getAllocationByteCount();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                return value.getByteCount();
            } catch (Exception e1) {
                e1.printStackTrace();
                return value.getRowBytes() * value.getHeight();
            }
        }
    }

    @Override
    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }

        if (mMemoryCache != null) {// memory cache
            mMemoryCache.remove(key);
            mMemoryCache.put(key, bitmap);
        }

        if (mDiskCache != null) {// disk cache
            mDiskCache.removeBitmapToCache(key);
            mDiskCache.addBitmapToCache(key, bitmap);
        }
    }

    @Override
    public void removeBitmapToCache(String key) {
        if (key == null) {
            return;
        }

        if (mMemoryCache != null) {
            mMemoryCache.remove(key);
            // This must come after the LRU removal, because that removal has just stored a soft
            // reference for this key. Without it, getBitmapFromCache could still return the
            // removed bitmap.
            if (mReusableBitmaps != null && !mReusableBitmaps.isEmpty()) {
                mReusableBitmaps.remove(key);
            }
        }

        if (mDiskCache != null) {
            mDiskCache.removeBitmapToCache(key);
        }
    }

    @Override
    public Bitmap getBitmapFromCache(String key) {
        Bitmap bitmap = null;
        if (key == null) {
            return bitmap;
        }

        if (mMemoryCache != null) {
            bitmap = mMemoryCache.get(key);
            if (bitmap == null) {
                try {
                    if (mReusableBitmaps != null && !mReusableBitmaps.isEmpty()) {
                        SoftReference<Bitmap> bitmapReference = mReusableBitmaps.get(key);
                        if (bitmapReference != null) {
                            bitmap = bitmapReference.get();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (bitmap == null && mDiskCache != null) {// fall back to disk
            bitmap = mDiskCache.getBitmapFromCache(key);
        }
        return bitmap;
    }

    @Override
    public void clearCache() {
        if (mMemoryCache != null) {// memory cache
            mMemoryCache.evictAll();
            if (mReusableBitmaps != null) {
                mReusableBitmaps.clear();
            }
        }

        if (mDiskCache != null) {// disk cache
            mDiskCache.clearCache();
        }
    }

}
