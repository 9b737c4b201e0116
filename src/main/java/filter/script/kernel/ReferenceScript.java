/*
 * Converts each pixel of the in argument to HSV packed into RGB, for ErodeScript to compare.
 */
package filter.script.kernel;

import android.graphics.Color;

import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptC;

/**
 * Pixelmatch reference kernel: builds, from the image the next erosion reads, the per-pixel data
 * ErodeScript compares. It writes each pixel's hue in half degrees (0..179) in red, saturation
 * (0..255) in green and value (0..255) in blue, alpha kept.
 */
public class ReferenceScript extends ScriptC {
    private Allocation input;

    public ReferenceScript(RenderScript rs) {
        super(rs);
    }

    public void setInput(Allocation in) {
        input = in;
    }

    public void forEach(Allocation in, Allocation out) {
        final int[] src = in.getArgb();
        final int[] dst = out.getArgb();
        final float[] hsv = new float[3];
        for (int i = 0; i < dst.length; i++) {
            Color.colorToHSV(src[i], hsv);
            // The hue in degrees is truncated before halving, so 359.7 becomes 359 and then 179.
            // Saturation 0.5 rounds from 127.5 to 128.
            dst[i] = Color.argb(Color.alpha(src[i]), ((int) hsv[0] / 2) % 180,
                    Math.round(hsv[1] * 255), Math.round(hsv[2] * 255));
        }
    }
}
