package com.zalverel.tarot2;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Card bitmaps by key, the least recently used dropped once the size (in kilobytes) is passed.
 */
public class BitmapCache {

    private final LruCache<Integer, Bitmap> cache;

    public BitmapCache(int maxKilobytes) {
        cache = new LruCache<Integer, Bitmap>(maxKilobytes) {
            @Override
            protected int sizeOf(Integer key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public Bitmap get(int key) {
        return cache.get(key);
    }

    public void put(int key, Bitmap bitmap) {
        if (bitmap != null) {
            cache.put(key, bitmap);
        }
    }

    public void evictAll() {
        cache.evictAll();
    }
}
