package velvitra.com.render;

import android.content.Context;
import android.graphics.Bitmap;

import java.lang.ref.WeakReference;

/**
 * Holds one image's parameters. The bitmap and arrays are stored by reference, so later changes to
 * them show through the getters. The Context is held weakly, so getContextRef().get() may return
 * null.
 */
public class ImageJob {
    private final Bitmap bitmap;
    private final int maxColors;
    private final int paletteSize;
    private final int[] labels;
    private final int orientation;
    private final WeakReference<Context> contextRef;
    private final boolean cached;
    private final int[] clusterSizes;
    private final int hueCount;
    private final int saturationCount;
    private final int valueCount;

    /**
     * Argument order differs from field order: valueCount, hueCount, saturationCount.
     */
    public ImageJob(WeakReference<Context> contextRef, Bitmap bitmap, int valueCount, int hueCount, int saturationCount, boolean cached, int orientation, final int[] clusterSizes, final int[] labels, final int paletteSize, final int maxColors) {
        this.contextRef = contextRef;
        this.bitmap = bitmap;
        this.hueCount = hueCount;
        this.saturationCount = saturationCount;
        this.valueCount = valueCount;
        this.cached = cached;
        this.orientation = orientation;
        this.clusterSizes = clusterSizes;
        this.labels = labels;
        this.paletteSize = paletteSize;
        this.maxColors = maxColors;
    }

    public int[] getClusterSizes() {
        return this.clusterSizes;
    }

    public int getHueCount() {
        return this.hueCount;
    }

    public int getSaturationCount() {
        return this.saturationCount;
    }

    public int getValueCount() {
        return this.valueCount;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getMaxColors() {
        return maxColors;
    }

    public int getPaletteSize() {
        return paletteSize;
    }

    public int[] getLabels() {
        return labels;
    }

    public int getOrientation() {
        return orientation;
    }

    public WeakReference<Context> getContextRef() {
        return contextRef;
    }

    public boolean isCached() {
        return cached;
    }
}
