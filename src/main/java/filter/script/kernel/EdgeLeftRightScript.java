/*
 * Blurs each row horizontally with weights 1, 2 and 1 for all four channels. The pixels come from
 * the in argument of forEach, and the results go into the array returned by out.getArgb(). Rows
 * are independent.
 */
package filter.script.kernel;

import android.graphics.Color;

import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptC;

/**
 * Edgefind left-right stage: each channel of a pixel becomes (left + 2 x own + right) / 4 of its
 * row, the row ends counting their own pixel in place of the missing neighbour.
 */
public class EdgeLeftRightScript extends ScriptC {
    private Allocation input;

    public EdgeLeftRightScript(RenderScript rs) {
        super(rs);
    }

    public void setInput(Allocation in) {
        input = in;
    }

    public void forEach(Allocation in, Allocation out) {
        final int[] src = in.getArgb();
        final int[] dst = out.getArgb();
        final int w = out.getType().getX(), h = out.getType().getY();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                final int i = y * w + x;
                // At the row ends, the pixel stands in for its missing neighbour. For example, x =
                // 0 gives (3 x own + right) / 4. Integer division truncates, so channels 255, 255
                // and 254 give 1019 / 4 = 254.
                final int l = src[x > 0 ? i - 1 : i], p = src[i], r = src[x < w - 1 ? i + 1 : i];
                dst[i] = Color.argb((Color.alpha(l) + 2 * Color.alpha(p) + Color.alpha(r)) / 4,
                        (Color.red(l) + 2 * Color.red(p) + Color.red(r)) / 4,
                        (Color.green(l) + 2 * Color.green(p) + Color.green(r)) / 4,
                        (Color.blue(l) + 2 * Color.blue(p) + Color.blue(r)) / 4);
            }
        }
    }
}
