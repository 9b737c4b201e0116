/*
 * Wraps Android's LruCache for bitmaps and weighs each entry by its byte count, so maxSize is a
 * budget in bytes. A put that goes past the budget evicts the least recently used entries.
 */
package velvitra.com;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Least-recently-used bitmap cache whose size is counted in bytes.
 */
public class LruMemoryCache<K, V extends Bitmap> {
    private final LruCache<K, V> cache;

    public LruMemoryCache(int maxSize) {
        cache = new LruCache<K, V>(maxSize) {
            @Override
            protected int sizeOf(K key, V value) {
                // A 100 × 100 ARGB_8888 bitmap weighs 40000. setMaxSize with a smaller budget
                // evicts entries at once.
                return value.getByteCount();
            }
        };
    }

    public V getValue(K key) {
        return cache.get(key);
    }

    public void putValue(K key, V value) {
        cache.put(key, value);
    }

    public void removeValue(K key) {
        cache.remove(key);
    }

    public void setMaxSize(int maxSize) {
        cache.resize(maxSize);
    }
}
