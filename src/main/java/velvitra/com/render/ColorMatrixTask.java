/*
 * Shifts hue, saturation and lightness of a bitmap with ColorMatrixScript and returns a new
 * ARGB_8888 bitmap of the same size. call() turns the ImageJob percentages into fractions, fills
 * fixed tables of 36 segment shifts and 9 level factors, binds them with the scalar settings, and
 * runs the script once in a RenderScript context created for the call.
 */
package velvitra.com.render;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;

import app.render.scripts.ColorMatrixScript;

import java.util.concurrent.Callable;

public class ColorMatrixTask implements Callable<Bitmap> {

    private final ImageJob params;

    public ColorMatrixTask(ImageJob params) {
        this.params = params;
    }

    @Override
    public Bitmap call() {
        final Context context = params.getContextRef().get();
        Bitmap inputImage = params.getBitmap();
        // The cast to short keeps only the low 16 bits, so the shift type must fit in a short.
        short shiftType = (short) params.getHueShiftType();
        float[] segmentShifts = new float[36];
        float fixedShift = params.getFixedHueShift();

        // Integer division: 12 segments give 30 degrees, 7 give 51 with the remainder dropped, and
        // 0 segments throws ArithmeticException.
        int segmentWidth = 360 / params.getHueSegments();
        boolean valueBased = params.isValueBasedShift();

        int levels = params.getNotanLevels();

        // levels must be between 1 and 9, and hueShifts must hold at least that many entries.
        // Slots past levels keep 1. For example, levels 2 with hueShifts {50, 80} gives
        // levelFactors {0.5, 0.8, 1, ...}.
        float levelStep = 1f / levels;
        int[] hueShifts = params.getHueShifts();
        float[] levelFactors = new float[9];
        for (int i = 0; i < 9; i++) {
            levelFactors[i] = 1f;
        }

        for (int i = 0; i < levels; i++) {
            levelFactors[i] = hueShifts[i] * 0.01f;
        }

        int[] hueSegmentShifts = params.getSegmentShifts();

        // Percentages become fractions, e.g. 25 gives 0.25 and -40 gives -0.4.
        float satShift = params.getSatShift() * 0.01f;
        float lumShift = params.getLumShift() * 0.01f;

        for (int k = 0; k < 36; k++) {
            segmentShifts[k] = 0f;
        }

        // hueSegmentShifts must hold at least 36 entries to fill the fixed-size shift allocation.
        for (int p = 0; p < 36; p++) {
            // Each int shift is widened to float unchanged, e.g. 15 stays 15.0, with no percentage
            // scaling unlike the saturation and lightness shifts.
            segmentShifts[p] = hueSegmentShifts[p];
        }

        // The output bitmap keeps the input dimensions, since the output allocation shares the
        // input's type.
        Bitmap bitmap1 = Bitmap.createBitmap(inputImage.getWidth(), inputImage.getHeight(), Bitmap.Config.ARGB_8888);

        //prepare RenderScript
        RenderScript rs = RenderScript.create(context);

        //prepare Allocations
        Allocation mInAllocation = Allocation.createFromBitmap(rs, inputImage, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        Allocation mOutAllocation = Allocation.createTyped(rs, mInAllocation.getType());

        // Both table allocations have fixed sizes of 36 and 9, matching the arrays built above.
        Allocation segmentShiftAllocation = Allocation.createSized(rs, Element.F32(rs), 36, Allocation.USAGE_SCRIPT);
        segmentShiftAllocation.copyFrom(segmentShifts);

        Allocation levelFactorAllocation = Allocation.createSized(rs, Element.F32(rs), 9, Allocation.USAGE_SCRIPT);
        levelFactorAllocation.copyFrom(levelFactors);

        ColorMatrixScript mMatrixScript = new ColorMatrixScript(rs);
        mMatrixScript.setShiftType(shiftType);
        mMatrixScript.setFixedShift(fixedShift);
        mMatrixScript.setSegmentShifts(segmentShiftAllocation);
        mMatrixScript.setSegmentWidth(segmentWidth);
        mMatrixScript.setValueBased(valueBased);
        mMatrixScript.setLevels(levels);
        mMatrixScript.setLevelStep(levelStep);

        mMatrixScript.setLevelFactors(levelFactorAllocation);

        mMatrixScript.setSatShift(satShift);
        mMatrixScript.setLightShift(lumShift);
        //run script
        mMatrixScript.process(mInAllocation, mOutAllocation);
        //copy output to Bitmap
        mOutAllocation.copyTo(bitmap1);

        //clean up
        mInAllocation.destroy();
        mOutAllocation.destroy();

        rs.finish();
        rs.destroy();

        return bitmap1;
    }

}
