/*
 * Immutable holder of thirteen values: a PaletteStore, a bitmap, counts and limits, merge
 * settings, flags and two swatch lists, each returned unchanged by its own getter.
 */
package velvitra.com.render;

import android.graphics.Bitmap;

import java.util.ArrayList;

import velvitra.com.palette.PaletteStore;
import velvitra.com.palette.PaletteSwatch;

public class SketchParams {

    private final PaletteStore layer;
    private final Bitmap bitmap;
    /**
     * Two int fields share one declaration; both are set once in the constructor.
     */
    private final int maxColors, totalPixels;
    /**
     * The list is kept by reference, so its contents can still change after construction and those
     * changes appear through getPalette.
     */
    private final ArrayList<PaletteSwatch> palette;
    private final boolean antialias;
    private final boolean dither;
    private final int mergePasses;
    /**
     * Also kept by reference; it may be the same list as palette if a caller passes one list
     * twice, since nothing here separates them.
     */
    private final ArrayList<PaletteSwatch> mergedPalette;
    private final float threshold;
    private final boolean mergeColorSpace;
    private final int colorCount;
    private final int sampleSize;

    /**
     * Arguments are stored as given, with no range or null checks. palette and mergedPalette are
     * separated by three other arguments in this order.
     */
    public SketchParams(PaletteStore layer, Bitmap bitmap, int maxColors, int totalPixels, ArrayList<PaletteSwatch> palette, boolean antialias, boolean dither, int mergePasses, ArrayList<PaletteSwatch> mergedPalette, float threshold, boolean mergeColorSpace, int colorCount, int sampleSize) {
        this.layer = layer;
        this.bitmap = bitmap;
        this.maxColors = maxColors;
        this.totalPixels = totalPixels;
        this.palette = palette;
        this.antialias = antialias;
        this.dither = dither;
        this.mergePasses = mergePasses;
        this.mergedPalette = mergedPalette;
        this.threshold = threshold;
        this.mergeColorSpace = mergeColorSpace;
        this.colorCount = colorCount;
        this.sampleSize = sampleSize;
    }

    public int getMaxColors() {
        return maxColors;
    }

    public int getColorCount() {
        return colorCount;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public int getMergePasses() {
        return mergePasses;
    }

    public float getThreshold() {
        return threshold;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made by the caller reach every holder
     * of this object.
     */
    public ArrayList<PaletteSwatch> getMergedPalette() {
        return mergedPalette;
    }

    public ArrayList<PaletteSwatch> getPalette() {
        return palette;
    }

    public PaletteStore getLayer() {
        return layer;
    }

    public int getTotalPixels() {
        return totalPixels;
    }

    /**
     * Returns the same Bitmap instance that was passed in.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean isMergeColorSpace() {
        return mergeColorSpace;
    }

    public boolean isAntialias() {
        return antialias;
    }

    public boolean isDither() {
        return dither;
    }

}
