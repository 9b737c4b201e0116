/*
 * Carries one disk cache load result to EventBus subscribers: the caller's tag and the decoded
 * bitmap, which is null when decoding gave nothing.
 */
package velvitra.com;

import android.graphics.Bitmap;

/**
 * A bitmap read from the disk cache (null when missing), or a disk cache error. The key is the
 * caller's tag.
 */
public class BitmapEvent {
    private final String key;
    private final Bitmap bitmap;

    public BitmapEvent(String key, Bitmap bitmap) {
        this.key = key;
        this.bitmap = bitmap;
    }

    public String getKey() {
        return key;
    }

    /**
     * Null when no file existed under the key or it could not be decoded.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
