/*
 * Holds decoded bitmaps in two memory-bounded LRU caches behind one lazily created shared
 * instance, one for images and one for thumbnails. On a miss, a lookup decodes the key at 160 by
 * 160 and stores the result, so later lookups return the cached bitmap.
 */
package com.neusoft.saca.cloudpush.sdk.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Image缓存
 */
public class ImageCache {
    private static ImageCache imageCache = null;

    private LruCache<String, Bitmap> cache = null;
    private LruCache<String, Bitmap> cacheThn = null;

    private ImageCache() {
        // Capacity and sizeOf are both in bytes. With a 64 MB heap limit each cache holds 8 MB,
        // and a 160x160 bitmap with 640 row bytes counts 102400.
        cache = new LruCache<String, Bitmap>((int)(Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
        
        cacheThn = new LruCache<String, Bitmap>((int)(Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    public synchronized static ImageCache getInstance() {
        if (imageCache == null) {
            imageCache = new ImageCache();
        }
        return imageCache;
    }

    /**
     * Stores into the image cache only; thumbnails enter cacheThn solely through getThn.
     */
    public Bitmap put(String key, Bitmap value) {
        return cache.put(key, value);
    }

    public Bitmap get(String key) {
        Bitmap bitmap = cache.get(key);
        // A failed decode returns null and caches nothing, so each later call decodes again.
        if (bitmap == null) {
            bitmap = ImageUtils.decodeScaleImage(key, 160, 160);
            if (bitmap != null) {
                cache.put(key, bitmap);
            }
        }

        return bitmap;
    }
    
    public Bitmap getThn(String key) {
        Bitmap bitmap = cacheThn.get(key);
        if (bitmap == null) {
            bitmap = ImageUtils.decodeThumbnailScaleImage(key, 160, 160);
            if (bitmap != null) {
                cacheThn.put(key, bitmap);
            }
        }
        
        return bitmap;
    }
}
