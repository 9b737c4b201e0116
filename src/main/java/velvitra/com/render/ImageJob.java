/*
 * Bundles a source bitmap, a weakly held Context and the shift settings for one image job into one
 * value. Every field is final and set once in the constructor, and each getter returns its field
 * unchanged.
 */
package velvitra.com.render;

import android.content.Context;
import android.graphics.Bitmap;

import java.lang.ref.WeakReference;

public class ImageJob {
    private final Bitmap bitmap;
    private final int lumShift;
    private final int satShift;
    private final int[] segmentShifts;
    private final int notanLevels;
    /**
     * Held weakly so a pending job does not keep a Context alive; getContextRef().get() may return
     * null once it has been collected.
     */
    private final WeakReference<Context> contextRef;
    private final boolean valueBasedShift;
    private final int[] hueShifts;
    private final int fixedHueShift;
    private final int hueSegments;
    private final int hueShiftType;

    /**
     * Argument order differs from field order: hueShiftType, fixedHueShift, hueSegments.
     */
    public ImageJob(WeakReference<Context> contextRef, Bitmap bitmap, int hueShiftType, int fixedHueShift, int hueSegments, boolean valueBasedShift, int notanLevels, final int[] hueShifts, final int[] segmentShifts, final int satShift, final int lumShift) {
        this.contextRef = contextRef;
        this.bitmap = bitmap;
        this.fixedHueShift = fixedHueShift;
        this.hueSegments = hueSegments;
        this.hueShiftType = hueShiftType;
        this.valueBasedShift = valueBasedShift;
        this.notanLevels = notanLevels;
        // Both arrays are stored as passed, not copied, so later changes made by the caller show
        // through getHueShifts and getSegmentShifts.
        this.hueShifts = hueShifts;
        this.segmentShifts = segmentShifts;
        this.satShift = satShift;
        this.lumShift = lumShift;
    }

    public int[] getHueShifts() {
        return this.hueShifts;
    }

    public int getFixedHueShift() {
        return this.fixedHueShift;
    }

    public int getHueSegments() {
        return this.hueSegments;
    }

    public int getHueShiftType() {
        return this.hueShiftType;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getLumShift() {
        return lumShift;
    }

    public int getSatShift() {
        return satShift;
    }

    public int[] getSegmentShifts() {
        return segmentShifts;
    }

    public int getNotanLevels() {
        return notanLevels;
    }

    public WeakReference<Context> getContextRef() {
        return contextRef;
    }

    public boolean isValueBasedShift() {
        return valueBasedShift;
    }
}
