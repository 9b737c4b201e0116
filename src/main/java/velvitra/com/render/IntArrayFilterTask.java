package velvitra.com.render;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.Type;

import filter.script.kernel.PosterizeScript;
import filter.script.kernel.ShiftScript;

import java.util.concurrent.Callable;

/**
 * Runs PosterizeScript on the bitmap, then ShiftScript on that result, and returns one new
 * ARGB_8888 bitmap of the same size.
 */
public class IntArrayFilterTask implements Callable<Bitmap> {
    private final PosterParams params;

    public IntArrayFilterTask(PosterParams params) {
        this.params = params;
    }

    @Override
    public Bitmap call() {

        /* Pass parameters */
        final Context context = this.params.getContextRef().get();
        final Bitmap bmp = this.params.getBitmap();
        final int colorCount = this.params.getColorCount();
        final int[] hues = this.params.getHues(),
                saturations = this.params.getSaturations(),
                values = this.params.getValues();
        final int sides = this.params.getSides();

        //Dimensions of the coordinate allocation
        final int xdim = bmp.getWidth(),
                ydim = bmp.getHeight();

        /* Create output bitmap */
        final Bitmap output = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);

        //Initialize RenderScript
        RenderScript rs = RenderScript.create(context);
        try {

            //Initialize Allocations for the new color indices
            Allocation hueAllocation = Allocation.createSized(rs, Element.I32(rs), colorCount, Allocation.USAGE_SCRIPT);
            // Each index allocation holds exactly colorCount ints, so hues, saturations and values
            // need at least colorCount entries each.
            hueAllocation.copyFrom(hues);

            Allocation saturationAllocation = Allocation.createSized(rs, Element.I32(rs), colorCount, Allocation.USAGE_SCRIPT);
            saturationAllocation.copyFrom(saturations);

            Allocation valueAllocation = Allocation.createSized(rs, Element.I32(rs), colorCount, Allocation.USAGE_SCRIPT);
            valueAllocation.copyFrom(values);

            Allocation input = Allocation.createFromBitmap(rs, bmp, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

            //Allocations for coordinates
            Type.Builder tb = new Type.Builder(rs, Element.I32_2(rs));

            tb.setX(xdim);
            tb.setY(ydim);
            Type t = tb.create();

            // One int2 per pixel, sized to the bitmap. The same coords allocation is bound to both
            // scripts.
            Allocation coords = Allocation.createTyped(rs, t);

            Allocation pass1 = Allocation.createTyped(rs, input.getType());
            Allocation pass2 = Allocation.createTyped(rs, input.getType());

            PosterizeScript posterize = new PosterizeScript(rs);

            //Set Allocations for posterize script.
            posterize.setInput(input);
            posterize.setHues(hueAllocation);
            posterize.setSaturations(saturationAllocation);
            posterize.setValues(valueAllocation);
            posterize.setCoords(coords);
            posterize.setColorCount(colorCount);
            posterize.forEach(pass1);

            // Shift has to run after posterize because it reads pass1, the posterized image.
            ShiftScript shift = new ShiftScript(rs);

            //Set Allocations for shift script.
            shift.setInput(pass1);
            shift.setHues(hueAllocation);
            shift.setSaturations(saturationAllocation);
            shift.setValues(valueAllocation);
            shift.setCoords(coords);
            // The colour count and sides are passed along with the bitmap's own width and height.
            shift.setParams(colorCount, sides, bmp.getWidth(), bmp.getHeight());
            shift.forEach(pass2);


            pass2.copyTo(output);

            //Clean up memory
            input.destroy();
            hueAllocation.destroy();
            saturationAllocation.destroy();
            valueAllocation.destroy();
            coords.destroy();
            pass1.destroy();
            pass2.destroy();

            posterize.destroy();
            shift.destroy();
            rs.finish();
        } finally {
            // Destroying the context also frees what a failed run left allocated.
            rs.destroy();
        }

        return output;
    }
}
