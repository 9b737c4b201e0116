/*
 * Immutable holder of a context, a bitmap, a colour count, three int arrays and a side count, with
 * no checks on any of them.
 */
package velvitra.com.render;

import android.content.Context;
import android.graphics.Bitmap;

import java.lang.ref.WeakReference;

public class PosterParams {

    /**
     * Held weakly so this holder does not keep the context alive; get() may return null.
     */
    private final WeakReference<Context> contextRef;
    private final Bitmap bitmap;
    private final int colorCount;
    private final int[] hues;
    private final int[] saturations;
    private final int[] values;
    private final int sides;

    /**
     * Arrays and the bitmap are stored by reference, so later changes by the caller are seen
     * through the getters; no length check ties the arrays to colorCount.
     */
    public PosterParams(WeakReference<Context> contextRef, Bitmap bitmap, int colorCount, int[] hues, int[] saturations, int[] values, int sides) {
        this.contextRef = contextRef;
        this.bitmap = bitmap;
        this.colorCount = colorCount;
        this.hues = hues;
        this.saturations = saturations;
        this.values = values;
        this.sides = sides;
    }

    public int[] getValues() {
        return values;
    }

    public int getColorCount() {
        return colorCount;
    }

    public int[] getSaturations() {
        return saturations;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int[] getHues() {
        return hues;
    }

    public WeakReference<Context> getContextRef() {
        return contextRef;
    }

    public int getSides() {
        return sides;
    }

}
