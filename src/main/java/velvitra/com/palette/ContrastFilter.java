/*
 * Applies a per-channel lookup table to a bitmap with RenderScript and returns a mutable ARGB_8888
 * copy holding the result. applyContrast creates the RenderScript context and the LUT intrinsic,
 * fills the table through buildContrastLut, runs it over an allocation of the source, copies the
 * output into the copy, then destroys the allocations, the script and the context.
 * buildContrastLut reads the lut field, so it only works after applyContrast has set that field.
 */
package velvitra.com.palette;

import android.content.Context;
import android.graphics.Bitmap;
import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicLUT;

import java.lang.ref.WeakReference;

public class ContrastFilter {
    /**
     * Replaced on every applyContrast call and destroyed at the end of it, so it is not reusable
     * between calls.
     */
    private ScriptIntrinsicLUT lut;

    private void buildContrastLut() {
        int[] componentMap = new int[]{0, 0, 0};
        for (int i = 0; i < 256; i++) {
            float val = i;
            if (val > 128f) {
                // brighter values only lift red
                componentMap[0] = (int) (0.002890625f * (val - 128f) * (255 - i)) + i;
                componentMap[1] = i;
                componentMap[2] = i;
            } else if (val < 128f) {
                // darker values lift blue and green
                float distance = 128f - val;
                // For i = 64 the distance is 64, so blue gains 0.001953125 * 64 * 64 = 8 (72) and
                // green gains 4.8 truncated to 4 (68); both boosts fall to zero at 0 and at 128.
                componentMap[2] = (int) (0.001953125f * distance * val) + i;
                componentMap[1] = (int) (0.001171875f * distance * val) + i;
                componentMap[0] = i;
            } else {
                componentMap[0] = i;
                componentMap[1] = i;
                componentMap[2] = i;
            }
            // Only the three color channels are written, so alpha entries keep whatever the
            // intrinsic was created with.
            lut.setRed(i, componentMap[0]);
            lut.setGreen(i, componentMap[1]);
            lut.setBlue(i, componentMap[2]);
        }
    }

    public Bitmap applyContrast(WeakReference<Context> contextRef, Bitmap srcBitmap) {
        final RenderScript rs = RenderScript.create(contextRef.get());
        lut = ScriptIntrinsicLUT.create(rs, Element.U8_4(rs));
        buildContrastLut();

        final Allocation input = Allocation.createFromBitmap(rs, srcBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        // The source bitmap is left untouched; output has the same type as input, so copyTo fills
        // the copy pixel for pixel.
        Bitmap contrastBitmap = srcBitmap.copy(Bitmap.Config.ARGB_8888, true);
        final Allocation output = Allocation.createTyped(rs, input.getType());

        lut.forEach(input, output);
        output.copyTo(contrastBitmap);

        // Allocations and the script are destroyed before the context they belong to; finish waits
        // for queued work first.
        input.destroy();
        output.destroy();
        lut.destroy();
        rs.finish();
        rs.destroy();

        return contrastBitmap;
    }
}
