package velvitra.com.render;

import android.content.Context;
import android.graphics.Bitmap;

import java.lang.ref.WeakReference;

/**
 * Immutable holder of the inputs for a posterize pass. The context is weak and may be null by the
 * time it is read. The bitmap and index arrays are kept by reference.
 */
public class PosterParams {

    private final WeakReference<Context> contextRef;
    private final Bitmap bitmap;
    private final int colorCount;
    private final int[] indexA;
    private final int[] indexB;
    private final int[] indexC;
    private final int sides;

    public PosterParams(WeakReference<Context> contextRef, Bitmap bitmap, int colorCount, int[] indexA, int[] indexB, int[] indexC, int sides) {
        this.contextRef = contextRef;
        this.bitmap = bitmap;
        this.colorCount = colorCount;
        this.indexA = indexA;
        this.indexB = indexB;
        this.indexC = indexC;
        this.sides = sides;
    }

    public int[] getIndexC() {
        return indexC;
    }

    public int getColorCount() {
        return colorCount;
    }

    public int[] getIndexB() {
        return indexB;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int[] getIndexA() {
        return indexA;
    }

    public WeakReference<Context> getContextRef() {
        return contextRef;
    }

    public int getSides() {
        return sides;
    }

}
