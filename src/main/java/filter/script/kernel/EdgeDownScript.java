/*
 * Runs the top-down pass of the edgefind filter. setInput and setParams must come before forEach.
 * The HSV of every input pixel is computed once, so near always compares input pixels, while the
 * averaging uses the result already written above. Similar runs therefore blend cumulatively: red
 * values 0, 100 and 200 down one similar column give 0, 50 and 125.
 */
package filter.script.kernel;

import android.graphics.Color;

import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptC;

/**
 * Edgefind down stage: walking each column from the top, a pixel whose hue, saturation and value
 * lie within hueRange (half degrees, 0..180), satRange and valueRange (0..255 scales) of the input
 * pixel above it becomes the mean of itself and the result above; any other pixel starts afresh as
 * it is. Reads stay inside width x height; overlap is not used.
 */
public class EdgeDownScript extends ScriptC {
    private Allocation input;
    private int width, height, hueRange, satRange, valueRange;

    public EdgeDownScript(RenderScript rs) {
        super(rs);
    }

    public void setInput(Allocation in) {
        input = in;
    }

    public void setParams(int width, int height, int overlap, int hueRange, int satRange, int valueRange) {
        this.width = width;
        this.height = height;
        this.hueRange = hueRange;
        this.satRange = satRange;
        this.valueRange = valueRange;
    }

    public void forEach(Allocation out) {
        final int[] src = input.getArgb();
        final int[] dst = out.getArgb();
        final int w = out.getType().getX(), h = out.getType().getY();
        // Pixels outside the width x height area, and the top row, are copied unchanged.
        final int maxX = Math.min(width, w), maxY = Math.min(height, h);
        final float[][] hsv = new float[src.length][3];
        for (int i = 0; i < src.length; i++) {
            Color.colorToHSV(src[i], hsv[i]);
        }
        // Columns are outer and rows inner, so the row above in the same column is already written
        // when dst[i - w] is read.
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                final int i = y * w + x;
                if (x < maxX && y > 0 && y < maxY && near(hsv[i], hsv[i - w])) {
                    final int p = src[i], q = dst[i - w];
                    dst[i] = Color.argb((Color.alpha(p) + Color.alpha(q)) / 2, (Color.red(p) + Color.red(q)) / 2,
                            (Color.green(p) + Color.green(q)) / 2, (Color.blue(p) + Color.blue(q)) / 2);
                } else {
                    dst[i] = src[i];
                }
            }
        }
    }

    private boolean near(float[] p, float[] q) {
        // The HSV hue is in degrees, and halving it gives the 0..180 scale. Taking the smaller way
        // round makes 350 and 10 degrees, which halve to a difference of 170, count as 10 apart.
        final float dh = Math.abs(p[0] - q[0]) / 2f;
        return Math.min(dh, 180f - dh) <= hueRange && Math.abs(p[1] - q[1]) * 255f <= satRange
                && Math.abs(p[2] - q[2]) * 255f <= valueRange;
    }
}
