/*
 * Offers the same bitmap cache operations as CacheMemory, but stores bitmaps in an ObjectCache.
 * Its hard map holds the 50 most recently used entries and moves older ones to soft references.
 */
package com.simple.apps.recorder.screen.cache.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Bitmap cache backed by an {@link ObjectCache}.
 */
public class CacheObject extends CacheFactory {
    private final static String TAG = "CacheObjectTag";
    private ObjectCache mObjectCache;
    private CacheDisk mDiskCache;

    public CacheObject(Context mContext) {
        mObjectCache = new ObjectCache();
        mDiskCache = null;
    }

    @Override
    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }

        if (mObjectCache != null) {// memory cache
            // Removing first also drops any older bitmap the hard map had pushed into its soft
            // map, so a later lookup sees only the new one.
            mObjectCache.removeObjectFromCache(key);
            mObjectCache.addObjectToCache(key, bitmap);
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

        if (mObjectCache != null) {
            mObjectCache.removeObjectFromCache(key);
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

        if (mObjectCache != null) {
            // The cast holds because addBitmapToCache is the only path into this private
            // ObjectCache and it stores only Bitmaps. A miss or a collected soft entry gives null.
            bitmap = (Bitmap) mObjectCache.getObjectFromCache(key);
        }

        if (bitmap == null && mDiskCache != null) {// fall back to disk
            bitmap = mDiskCache.getBitmapFromCache(key);
        }
        return bitmap;
    }

    @Override
    public void clearCache() {
        if (mObjectCache != null) {// memory cache
            mObjectCache.clearCache();
        }

        if (mDiskCache != null) {// disk cache
            mDiskCache.clearCache();
        }
    }

}
