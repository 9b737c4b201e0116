package velvitra.com.render;

import android.content.Context;
import android.graphics.Bitmap;

import java.lang.ref.WeakReference;

/**
 * Immutable holder of the inputs for BlurRenderTask. The bitmap and arrays are kept by reference,
 * so later changes by the caller reach the task. The level, lower and upper red, green and blue
 * tables are each copied into an allocation of levels floats.
 * levelFlags must hold six values. filterRed to filterBlue are used at their own lengths only when
 * colorCount is positive.
 */
public class RenderParams {

    private final WeakReference<Context> contextRef;
    private final Bitmap bitmap;

    private final float blurRadius;
    private final float toneMin;
    private final float tintMax;
    private final float scale;

    private final int levels;
    private final int colorType;
    private final int colorSpread;
    private final int colorCount;
    private final short[] levelFlags;
    private final float[] levelRed;
    private final float[] levelBlue;
    private final float[] levelGreen;
    private final boolean hasSelection;
    private final boolean showSpread;
    private final boolean showHalftones;
    private final float[] lowerRed;
    private final float[] upperRed;
    private final float[] lowerGreen;
    private final float[] upperGreen;
    private final float[] lowerBlue;
    private final float[] upperBlue;
    private final float[] filterRed, filterGreen, filterBlue;


    /**
     * The parameter order differs from the field order. Here scale precedes levels and
     * blurRadius, and levelGreen precedes levelBlue. Callers that pass positional floats must
     * follow this signature.
     */
    public RenderParams(WeakReference<Context> contextRef, Bitmap bitmap, float scale, int levels, float blurRadius, short[] levelFlags, float toneMin, float tintMax, int colorType, float[] levelRed, float[] levelGreen, float[] levelBlue, boolean hasSelection, int colorSpread, boolean showSpread, boolean showHalftones, float[] lowerRed, float[] upperRed, float[] lowerGreen, float[] upperGreen, float[] lowerBlue, float[] upperBlue, int colorCount, float[] filterRed, float[] filterGreen, float[] filterBlue) {
        this.contextRef = contextRef;
        this.bitmap = bitmap;
        this.scale = scale;
        this.levels = levels;
        this.blurRadius = blurRadius;
        this.levelFlags = levelFlags;
        this.toneMin = toneMin;
        this.tintMax = tintMax;
        this.colorType = colorType;
        this.levelRed = levelRed;
        this.levelGreen = levelGreen;
        this.levelBlue = levelBlue;
        this.hasSelection = hasSelection;
        this.colorSpread = colorSpread;
        this.showSpread = showSpread;
        this.showHalftones = showHalftones;
        this.lowerRed = lowerRed;
        this.upperRed = upperRed;
        this.lowerGreen = lowerGreen;
        this.upperGreen = upperGreen;
        this.lowerBlue = lowerBlue;
        this.upperBlue = upperBlue;
        this.colorCount = colorCount;
        this.filterRed = filterRed;
        this.filterGreen = filterGreen;
        this.filterBlue = filterBlue;
    }

    public float[] getUpperBlue() {
        return upperBlue;
    }

    public float[] getLevelBlue() {
        return levelBlue;
    }

    public float[] getLowerBlue() {
        return lowerBlue;
    }

    public int getColorSpread() {
        return colorSpread;
    }

    public short[] getLevelFlags() {
        return levelFlags;
    }

    public float[] getUpperGreen() {
        return upperGreen;
    }

    public float[] getLevelGreen() {
        return levelGreen;
    }

    public float[] getLowerGreen() {
        return lowerGreen;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public float getTintMax() {
        return tintMax;
    }

    public float getToneMin() {
        return toneMin;
    }

    public float getBlurRadius() {
        return blurRadius;
    }

    public int getColorType() {
        return colorType;
    }

    public int getLevels() {
        return levels;
    }

    public float[] getUpperRed() {
        return upperRed;
    }

    public float[] getLevelRed() {
        return levelRed;
    }

    public float[] getLowerRed() {
        return lowerRed;
    }

    public float[] getFilterBlue() {
        return filterBlue;
    }

    public int getColorCount() {
        return colorCount;
    }

    public float[] getFilterGreen() {
        return filterGreen;
    }

    public float[] getFilterRed() {
        return filterRed;
    }

    public float getScale() {
        return scale;
    }

    public WeakReference<Context> getContextRef() {
        return contextRef;
    }

    public boolean isShowSpread() {
        return showSpread;
    }

    public boolean isShowHalftones() {
        return showHalftones;
    }

    public boolean hasSelection() {
        return hasSelection;
    }

}
