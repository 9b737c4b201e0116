/*
 * Shifts the colour of every pixel in HSL space. The setters only store the hue, saturation and
 * lightness settings and the lookup allocations in fields, so all of them must be set before
 * process reads them in one pass. process reads the pixels of in through getArgb and writes the
 * results into the array returned by out.getArgb(). Within each pixel, the hue shift is picked
 * first, then scaled by the pixel's level, then added.
 */
package app.render.scripts;

import androidx.core.graphics.ColorUtils;
import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptC;

/**
 * Colour shift kernel: each pixel goes to HSL; its hue moves by the fixed shift (type 0), by the
 * shift of the hue segment it falls in (type 1), or by both added (type 2); with value-based
 * shifting that shift is scaled by the factor of the pixel's notan level (luma 0.299 R + 0.587 G +
 * 0.114 B in equal steps); the saturation and lightness shifts are added and clamped to 0..1. Alpha
 * is kept.
 */
public class ColorMatrixScript extends ScriptC {
    private short shiftType;
    private float fixedShift;
    /**
     * Indexed by hue / segmentWidth. It needs one entry for every segment that a hue in 0..360 can
     * reach, for example 6 entries when segmentWidth is 60.
     */
    private Allocation segmentShifts;
    private int segmentWidth;
    private boolean valueBased;
    private int levels;
    /**
     * Luma runs from 0 to 1, so levels equal bands need a step of about 1 / levels. The level
     * index is also clamped to levels - 1 at its use.
     */
    private float levelStep;
    private Allocation levelFactors;
    private float satShift, lightShift;

    public ColorMatrixScript(RenderScript rs) {
        super(rs);
    }

    public void setShiftType(short shiftType) {
        this.shiftType = shiftType;
    }

    public void setFixedShift(float fixedShift) {
        this.fixedShift = fixedShift;
    }

    public void setSegmentShifts(Allocation segmentShifts) {
        this.segmentShifts = segmentShifts;
    }

    public void setSegmentWidth(int segmentWidth) {
        this.segmentWidth = segmentWidth;
    }

    public void setValueBased(boolean valueBased) {
        this.valueBased = valueBased;
    }

    public void setLevels(int levels) {
        this.levels = levels;
    }

    public void setLevelStep(float levelStep) {
        this.levelStep = levelStep;
    }

    public void setLevelFactors(Allocation levelFactors) {
        this.levelFactors = levelFactors;
    }

    public void setSatShift(float satShift) {
        this.satShift = satShift;
    }

    public void setLightShift(float lightShift) {
        this.lightShift = lightShift;
    }

    public void process(Allocation in, Allocation out) {
        int[] src = in.getArgb();
        int[] dst = out.getArgb();
        float[] hsl = new float[3];
        for (int i = 0; i < src.length; i++) {
            int p = src[i];
            ColorUtils.colorToHSL(p, hsl);
            float shift = fixedShift;
            if (shiftType != 0) {
                // With segmentWidth 60, a hue of 150 gives 2.5, and the cast truncates that to
                // segment 2.
                float segment = segmentShifts.getFloats()[(int) (hsl[0] / segmentWidth)];
                // Every non-zero type other than 1 adds the fixed shift to the segment shift, as
                // type 2 does.
                shift = shiftType == 1 ? segment : fixedShift + segment;
            }
            if (valueBased) {
                float luma = (0.299f * ((p >> 16) & 0xff) + 0.587f * ((p >> 8) & 0xff) + 0.114f * (p & 0xff)) / 255f;
                // With levels 4 and levelStep 0.25, a white pixel gives luma 1.0, which is 4; the
                // min brings it to 3, the last entry of levelFactors.
                int level = Math.min((int) (luma / levelStep), levels - 1);
                shift *= levelFactors.getFloats()[level];
            }
            // Java's % keeps the sign of its left side, so the extra +360 and second % bring
            // negative results back into 0..360. For example, hue 10 with shift -40 gives -30,
            // then 330.
            hsl[0] = ((hsl[0] + shift) % 360f + 360f) % 360f;
            hsl[1] = Math.min(Math.max(hsl[1] + satShift, 0f), 1f);
            hsl[2] = Math.min(Math.max(hsl[2] + lightShift, 0f), 1f);
            // Only the RGB bits of the converted colour are used. The source pixel supplies the
            // alpha.
            dst[i] = (p & 0xff000000) | (ColorUtils.HSLToColor(hsl) & 0x00ffffff);
        }
    }
}
