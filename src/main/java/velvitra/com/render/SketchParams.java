package velvitra.com.render;

import android.graphics.Bitmap;

import java.util.ArrayList;

import velvitra.com.palette.PaletteStore;
import velvitra.com.palette.PaletteSwatch;

/**
 * Immutable holder of the inputs for a sketch pass. The store, bitmap and both swatch lists are
 * kept by reference, so the caller must not change them while a task uses them.
 */
public class SketchParams {

    private final PaletteStore layer;
    private final Bitmap bitmap;
    private final int width, height;
    private final ArrayList<PaletteSwatch> strokesA;
    private final boolean antialias;
    private final boolean dither;
    private final int count;
    private final ArrayList<PaletteSwatch> strokesB;
    private final float threshold;
    private final boolean smooth;
    private final int radius;
    private final int lineWidth;

    /**
     * Arguments are stored as given, with no range or null checks. strokesA and strokesB are
     * separated by three other arguments in this order.
     */
    public SketchParams(PaletteStore layer, Bitmap bitmap, int width, int height, ArrayList<PaletteSwatch> strokesA, boolean antialias, boolean dither, int count, ArrayList<PaletteSwatch> strokesB, float threshold, boolean smooth, int radius, int lineWidth) {
        this.layer = layer;
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
        this.strokesA = strokesA;
        this.antialias = antialias;
        this.dither = dither;
        this.count = count;
        this.strokesB = strokesB;
        this.threshold = threshold;
        this.smooth = smooth;
        this.radius = radius;
        this.lineWidth = lineWidth;
    }

    public int getWidth() {
        return width;
    }

    public int getRadius() {
        return radius;
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public int getCount() {
        return count;
    }

    public float getThreshold() {
        return threshold;
    }

    public ArrayList<PaletteSwatch> getStrokesB() {
        return strokesB;
    }

    public ArrayList<PaletteSwatch> getStrokesA() {
        return strokesA;
    }

    public PaletteStore getLayer() {
        return layer;
    }

    public int getHeight() {
        return height;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean isSmooth() {
        return smooth;
    }

    public boolean isAntialias() {
        return antialias;
    }

    public boolean isDither() {
        return dither;
    }

}
