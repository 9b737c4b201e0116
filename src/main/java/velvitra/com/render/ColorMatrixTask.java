package velvitra.com.render;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;

import app.render.scripts.ColorMatrixScript;

import java.util.concurrent.Callable;

/**
 * Runs ColorMatrixScript over the full-size input and returns a new ARGB_8888 bitmap of the same
 * size. Each call uses its own RenderScript context.
 */
public class ColorMatrixTask implements Callable<Bitmap> {

    private final ImageJob params;

    public ColorMatrixTask(ImageJob params) {
        this.params = params;
    }

    @Override
    public Bitmap call() {
        final Context context = params.getContextRef().get();
        Bitmap inputImage = params.getBitmap();
        // Narrowed to short, so counts above 32767 wrap.
        short valueCount = (short) params.getValueCount();
        float[] labels = new float[36];
        float hues = params.getHueCount();

        // Integer division: a count of 7 gives 51. A count of 0 throws ArithmeticException.
        int saturations = 360 / params.getSaturationCount();
        boolean fixed = params.isCached();

        int orientation = params.getOrientation();

        // orientation must be between 1 and 9, and centers must hold at least that many entries.
        // Slots past orientation keep 1. For example, orientation 2 with centers {50, 80} gives
        // ranges {0.5, 0.8, 1, ...}.
        float spectrumScaler = 1f / orientation;
        int[] centers = params.getClusterSizes();
        float[] ranges = new float[9];
        for (int i = 0; i < 9; i++) {
            ranges[i] = 1f;
        }

        for (int i = 0; i < orientation; i++) {
            ranges[i] = centers[i] * 0.01f;
        }

        int[] names = params.getLabels();

        // Percentages become fractions: 25 becomes 0.25.
        float hueMinimum = params.getPaletteSize() * 0.01f;
        float hueMaximum = params.getMaxColors() * 0.01f;

        for (int k = 0; k < 36; k++) {
            labels[k] = 0f;
        }

        // names must hold at least 36 entries to fill the fixed-size label allocation.
        for (int p = 0; p < 36; p++) {
            labels[p] = names[p];
        }

        Bitmap bitmap1 = Bitmap.createBitmap(inputImage.getWidth(), inputImage.getHeight(), Bitmap.Config.ARGB_8888);

        //prepare RenderScript
        RenderScript rs = RenderScript.create(context);

        //prepare Allocations
        Allocation mInAllocation = Allocation.createFromBitmap(rs, inputImage, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        Allocation mOutAllocation = Allocation.createTyped(rs, mInAllocation.getType());

        Allocation palette_labels = Allocation.createSized(rs, Element.F32(rs), 36, Allocation.USAGE_SCRIPT);
        palette_labels.copyFrom(labels);

        Allocation mRangeAllocation = Allocation.createSized(rs, Element.F32(rs), 9, Allocation.USAGE_SCRIPT);
        mRangeAllocation.copyFrom(ranges);

        ColorMatrixScript mMatrixScript = new ColorMatrixScript(rs);
        mMatrixScript.setValueCount(valueCount);
        mMatrixScript.setHues(hues);
        mMatrixScript.setLabels(palette_labels);
        mMatrixScript.setSaturations(saturations);
        mMatrixScript.setFixed(fixed);
        mMatrixScript.setOrientation(orientation);
        mMatrixScript.setSpectrumScaler(spectrumScaler);

        mMatrixScript.setRanges(mRangeAllocation);

        mMatrixScript.setHueMinimum(hueMinimum);
        mMatrixScript.setHueMaximum(hueMaximum);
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
