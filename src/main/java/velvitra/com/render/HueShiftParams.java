/*
 * Bundles one run's source bitmap, a radius, a colour zone count and a pass count, set once and
 * returned unchanged; the context is read back through the WeakReference, whose get() may return
 * null by then.
 */
package velvitra.com.render;

import android.content.Context;
import android.graphics.Bitmap;

import java.lang.ref.WeakReference;

/**
 * Immutable holder of the inputs for the two four-strip photo styles. The context is weak and the
 * bitmap is kept by reference.
 */
public class HueShiftParams {

    private final WeakReference<Context> contextRef;
    private final Bitmap source;
    private final int radius;
    private final int colorZones;
    private final int passes;

    /**
     * No argument is checked, so a zero radius or pass count reaches the consumer as given.
     */
    public HueShiftParams(WeakReference<Context> contextRef, Bitmap source, int radius, int colorZones, int passes) {
        this.contextRef = contextRef;
        this.source = source;
        this.radius = radius;
        this.colorZones = colorZones;
        this.passes = passes;
    }

    public WeakReference<Context> getContextRef() {
        return contextRef;
    }

    public Bitmap getSource() {
        return source;
    }

    public int getRadius() {
        return radius;
    }

    public int getColorZones() {
        return colorZones;
    }

    public int getPasses() {
        return passes;
    }

}
