/*
 * Bundles one run's source bitmap with an overlap, hue, saturation and value ranges, a colour zone
 * count and a pass count; HueShiftParams carries the same context, bitmap, zones and passes but a
 * radius in place of the overlap and ranges.
 */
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
    private final int hueRange;
    private final int satRange;
    private final int valueRange;
    private final int colorZones;
    private final int passes;

    /**
     * Stores each argument unchanged; nothing is checked, so a null bitmap or zero passes reach
     * the consumer as given.
     */
    public BlurParams(WeakReference<Context> contextRef, Bitmap source, int overlap, int hueRange, int satRange, int valueRange, int colorZones, int passes) {
        this.contextRef = contextRef;
        this.source = source;
        this.overlap = overlap;
        this.hueRange = hueRange;
        this.satRange = satRange;
        this.valueRange = valueRange;
        this.colorZones = colorZones;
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

    public int getHueRange() {
        return hueRange;
    }

    public int getSatRange() {
        return satRange;
    }

    public int getValueRange() {
        return valueRange;
    }

    public int getColorZones() {
        return colorZones;
    }

    public int getPasses() {
        return passes;
    }

}
