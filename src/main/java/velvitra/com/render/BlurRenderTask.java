/*
 * Scales a bitmap, optionally blurs it, and posterizes it with PosterScript, returning a new
 * ARGB_8888 bitmap at the scaled size. call() reads every input from RenderParams, copies the
 * colour tables into RenderScript allocations, binds them and the scalar settings to the script,
 * runs it once, and copies the output back. Whether blurAmount is positive decides both which
 * allocation is bound as the script input and which one is processed, so the two tests must stay
 * in step. A fresh RenderScript context is created and destroyed on each call.
 */
package velvitra.com.render;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;
import androidx.renderscript.Type;

import app.render.scripts.PosterScript;

import java.util.concurrent.Callable;

/**
 * Holds no RenderScript state between calls; each call builds and tears down its own context, so
 * one instance can be called again with the same parameters.
 */
public class BlurRenderTask implements Callable<Bitmap> {

    final RenderParams params;

    public BlurRenderTask(RenderParams params) {
        this.params = params;
    }

    @Override
    public Bitmap call() {

        // get() returns null once the context has been collected, and the value goes straight to
        // RenderScript.create, so the context must still be reachable when the task runs.
        Context context = params.getContextRef().get();
        Bitmap inputBitmap = params.getBitmap();
        float ratio = params.getScale();
        int levels = params.getLevels();
        float blurAmount = params.getBlurRadius();
        short[] levelFlags = params.getLevelFlags();
        float toneMin = params.getToneMin();
        float tintMax = params.getTintMax();
        int colorType = params.getColorType();
        float[] levelRed = params.getLevelRed();
        float[] levelGreen = params.getLevelGreen();
        float[] levelBlue = params.getLevelBlue();
        boolean hasSelection = params.hasSelection();
        int colorSpread = params.getColorSpread();
        boolean showSpread = params.isShowSpread();
        boolean showHalftones = params.isShowHalftones();
        float[] lowerRed = params.getLowerRed();
        float[] upperRed = params.getUpperRed();
        float[] lowerGreen = params.getLowerGreen();
        float[] upperGreen = params.getUpperGreen();
        float[] lowerBlue = params.getLowerBlue();
        float[] upperBlue = params.getUpperBlue();
        int colorCount = params.getColorCount();
        float[] filterRed = params.getFilterRed();
        float[] filterGreen = params.getFilterGreen();
        float[] filterBlue = params.getFilterBlue();

        int width = inputBitmap.getWidth();
        int height = inputBitmap.getHeight();

        // The cast truncates: a 1001 by 601 bitmap at scale 0.5 becomes 500 by 300. A scale small
        // enough to give 0 for either side makes the bitmap calls below throw.
        int newWidth = (int) (width * ratio);
        int newHeight = (int) (height * ratio);

        Bitmap bitmap1 = Bitmap.createScaledBitmap(inputBitmap, newWidth, newHeight, true);
        // The output bitmap matches the scaled size because the output allocation shares the
        // scaled input's type, and copyTo needs equal dimensions.
        Bitmap resultBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

        RenderScript rs = RenderScript.create(context);

        // The level flags allocation holds one 16-bit element per level flag.
        Type.Builder builder = new Type.Builder(rs, Element.I16(rs));
        builder.setX(levelFlags.length);
        Type levelFlagsType = builder.create();

        Allocation levelFlagsAllocation = Allocation.createTyped(rs, levelFlagsType);
        levelFlagsAllocation.copyFrom(levelFlags);

        // Each of the nine level tables gets exactly levels floats, so each source array must hold
        // at least levels values for copyFrom to fill its allocation.
        Allocation lowerRedAllocation = Allocation.createSized(rs, Element.F32(rs), levels, Allocation.USAGE_SCRIPT);
        lowerRedAllocation.copyFrom(lowerRed);

        Allocation levelRedAllocation = Allocation.createSized(rs, Element.F32(rs), levels, Allocation.USAGE_SCRIPT);
        levelRedAllocation.copyFrom(levelRed);

        Allocation upperRedAllocation = Allocation.createSized(rs, Element.F32(rs), levels, Allocation.USAGE_SCRIPT);
        upperRedAllocation.copyFrom(upperRed);

        Allocation lowerGreenAllocation = Allocation.createSized(rs, Element.F32(rs), levels, Allocation.USAGE_SCRIPT);
        lowerGreenAllocation.copyFrom(lowerGreen);

        Allocation levelGreenAllocation = Allocation.createSized(rs, Element.F32(rs), levels, Allocation.USAGE_SCRIPT);
        levelGreenAllocation.copyFrom(levelGreen);

        Allocation upperGreenAllocation = Allocation.createSized(rs, Element.F32(rs), levels, Allocation.USAGE_SCRIPT);
        upperGreenAllocation.copyFrom(upperGreen);

        Allocation lowerBlueAllocation = Allocation.createSized(rs, Element.F32(rs), levels, Allocation.USAGE_SCRIPT);
        lowerBlueAllocation.copyFrom(lowerBlue);

        Allocation levelBlueAllocation = Allocation.createSized(rs, Element.F32(rs), levels, Allocation.USAGE_SCRIPT);
        levelBlueAllocation.copyFrom(levelBlue);

        Allocation upperBlueAllocation = Allocation.createSized(rs, Element.F32(rs), levels, Allocation.USAGE_SCRIPT);
        upperBlueAllocation.copyFrom(upperBlue);

        Allocation filterRedAllocation;
        Allocation filterGreenAllocation;
        Allocation filterBlueAllocation;

        // With a positive colour count, the three filter tables use the lengths of their own arrays.
        // Otherwise each is bound to a single value of 128, so the script always has all three
        // allocations set.
        if (colorCount > 0) {

            // Here the table lengths come from the arrays themselves and may differ from levels
            // and from each other.
            filterRedAllocation = Allocation.createSized(rs, Element.F32(rs), filterRed.length, Allocation.USAGE_SCRIPT);
            filterRedAllocation.copyFrom(filterRed);

            filterGreenAllocation = Allocation.createSized(rs, Element.F32(rs), filterGreen.length, Allocation.USAGE_SCRIPT);
            filterGreenAllocation.copyFrom(filterGreen);

            filterBlueAllocation = Allocation.createSized(rs, Element.F32(rs), filterBlue.length, Allocation.USAGE_SCRIPT);
            filterBlueAllocation.copyFrom(filterBlue);

        } else {

            float[] noFilter = new float[]{128f};

            filterRedAllocation = Allocation.createSized(rs, Element.F32(rs), 1, Allocation.USAGE_SCRIPT);
            filterRedAllocation.copyFrom(noFilter);

            filterGreenAllocation = Allocation.createSized(rs, Element.F32(rs), 1, Allocation.USAGE_SCRIPT);
            filterGreenAllocation.copyFrom(noFilter);

            filterBlueAllocation = Allocation.createSized(rs, Element.F32(rs), 1, Allocation.USAGE_SCRIPT);
            filterBlueAllocation.copyFrom(noFilter);

        }

        // MIPMAP_NONE keeps a single level, and the two allocations made from its type have the
        // same size and element, so the blur and PosterScript can read one and write another.
        Allocation inputAllocation = Allocation.createFromBitmap(rs, bitmap1, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        Allocation inputAllocation2 = Allocation.createTyped(rs, inputAllocation.getType());
        Allocation outputAllocation = Allocation.createTyped(rs, inputAllocation.getType());

        // The intrinsic blur accepts radii above 0 up to 25; setRadius throws for larger values,
        // so blurAmount must stay within that range.
        if (blurAmount > 0f) {
            ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(rs, inputAllocation.getElement());
            scriptIntrinsicBlur.setRadius(blurAmount);
            scriptIntrinsicBlur.setInput(inputAllocation);
            // forEach writes the blurred pixels into inputAllocation2 and leaves inputAllocation
            // as the unblurred scaled copy.
            scriptIntrinsicBlur.forEach(inputAllocation2);
        }

        PosterScript mPosterScript = new PosterScript(rs);
        // The same blurAmount test as above picks the blurred copy; when no blur ran,
        // inputAllocation2 was never written and must not be used.
        if (blurAmount > 0f) {
            mPosterScript.setInput(inputAllocation2);
        } else {
            mPosterScript.setInput(inputAllocation);
        }
        mPosterScript.setLevelFlags(levelFlagsAllocation);
        mPosterScript.setLowerRed(lowerRedAllocation);
        mPosterScript.setLevelRed(levelRedAllocation);
        mPosterScript.setUpperRed(upperRedAllocation);
        mPosterScript.setLowerGreen(lowerGreenAllocation);
        mPosterScript.setLevelGreen(levelGreenAllocation);
        mPosterScript.setUpperGreen(upperGreenAllocation);
        mPosterScript.setLowerBlue(lowerBlueAllocation);
        mPosterScript.setLevelBlue(levelBlueAllocation);
        mPosterScript.setUpperBlue(upperBlueAllocation);
        mPosterScript.setFilterRed(filterRedAllocation);
        mPosterScript.setFilterGreen(filterGreenAllocation);
        mPosterScript.setFilterBlue(filterBlueAllocation);
        // Scalar settings go in one call after every table has been bound; colorCount here is the
        // same value that chose the filter table sizes above.
        mPosterScript.setup(levels, toneMin, tintMax, colorType, hasSelection, colorSpread, showSpread, showHalftones, colorCount);

        if (blurAmount > 0f) {
            mPosterScript.process(inputAllocation2, outputAllocation);
        } else {
            mPosterScript.process(inputAllocation, outputAllocation);
        }

        // Copying fills resultBitmap in place; bitmap1 and the allocations are not used after this
        // point.
        outputAllocation.copyTo(resultBitmap);

        //clean up
        mPosterScript.destroy();

        // finish() blocks until queued kernels complete before the context is destroyed.
        rs.finish();
        rs.destroy();

        // The result is newWidth by newHeight, not the input bitmap's size.
        return resultBitmap;
    }

}
