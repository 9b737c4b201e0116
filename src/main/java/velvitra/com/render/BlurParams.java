package velvitra.com.render;

import android.content.Context;
import android.graphics.Bitmap;

import java.lang.ref.WeakReference;

/**
 * Immutable holder of the inputs for the two-half and four-column photo styles. The context is
 * weak and the bitmap is kept by reference.
 */
public class BlurParams {

    private final WeakReference<Context> contextRef;
    private final Bitmap source;
    private final int overlap;
    private final int window;
    private final int height;
    private final int rgb;
    private final int stripTransparency;
    private final int passes;

    public BlurParams(WeakReference<Context> contextRef, Bitmap source, int overlap, int window, int height, int rgb, int stripTransparency, int passes) {
        this.contextRef = contextRef;
        this.source = source;
        this.overlap = overlap;
        this.window = window;
        this.height = height;
        this.rgb = rgb;
        this.stripTransparency = stripTransparency;
        this.passes = passes;
    }

    public WeakReference<Context> getContextRef() {
        return contextRef;
    }

    public Bitmap getSource() {
        return source;
    }

    public int getOverlap() {
        return overlap;
    }

    public int getWindow() {
        return window;
    }

    public int getHeight() {
        return height;
    }

    public int getRgb() {
        return rgb;
    }

    public int getStripTransparency() {
        return stripTransparency;
    }

    public int getPasses() {
        return passes;
    }

}
