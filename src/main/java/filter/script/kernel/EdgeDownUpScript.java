/*
 * Runs the bottom-up pass of the edgefind filter, then quantizes the result. It needs setInput for
 * the pixels that near compares, setDownResult for the colours being blended, and setParams, all
 * before forEach. Each similar pixel averages its down value with the result just written below
 * it, so blending accumulates up the column. Pixels that are not similar keep their down value.
 * The quantize loop runs over the whole output after the walk.
 */
package filter.script.kernel;

import android.graphics.Color;

import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptC;

/**
 * Edgefind down-up stage: walking each column from the bottom, a pixel whose pass input lies within
 * hueRange (half degrees, 0..180), satRange and valueRange (0..255 scales) of the pass input below
 * it becomes the mean of its down result and the result below; any other pixel keeps its down
 * result. Each channel is then reduced to colorZones levels. Reads stay inside width x height;
 * overlap is not used.
 */
public class EdgeDownUpScript extends ScriptC {
    private Allocation input;
    private Allocation down;
    private int hueRange, satRange, valueRange, colorZones, width, height;

    public EdgeDownUpScript(RenderScript rs) {
        super(rs);
    }

    public void setInput(Allocation in) {
        input = in;
    }

    public void setDownResult(Allocation downResult) {
        down = downResult;
    }

    public void setParams(int overlap, int hueRange, int satRange, int valueRange, int colorZones, int width, int height) {
        this.hueRange = hueRange;
        this.satRange = satRange;
        this.valueRange = valueRange;
        this.colorZones = colorZones;
        this.width = width;
        this.height = height;
    }

    public void forEach(Allocation out) {
        final int[] src = input.getArgb();
        final int[] dn = down.getArgb();
        final int[] dst = out.getArgb();
        final int w = out.getType().getX(), h = out.getType().getY();
        final int maxX = Math.min(width, w), maxY = Math.min(height, h);
        final float[][] hsv = new float[src.length][3];
        for (int i = 0; i < src.length; i++) {
            Color.colorToHSV(src[i], hsv[i]);
        }
        for (int x = 0; x < w; x++) {
            // Rows go from the bottom up, so dst[i + w] already holds this pass's result when it
            // is read.
            for (int y = h - 1; y >= 0; y--) {
                final int i = y * w + x;
                // The limit maxY - 1 leaves the last row of the bounded area with no neighbour
                // below, so it keeps its down value.
                if (x < maxX && y < maxY - 1 && near(hsv[i], hsv[i + w])) {
                    final int p = dn[i], q = dst[i + w];
                    dst[i] = Color.argb((Color.alpha(p) + Color.alpha(q)) / 2, (Color.red(p) + Color.red(q)) / 2,
                            (Color.green(p) + Color.green(q)) / 2, (Color.blue(p) + Color.blue(q)) / 2);
                } else {
                    dst[i] = dn[i];
                }
            }
        }
        // With colorZones 3, the step is 127.5. Red 100 gives 0.78, which rounds to 1 and becomes
        // 128. Red 200 gives 1.57, which rounds to 2 and becomes 255. A colorZones of 0 or 1 uses
        // step 255, which leaves each channel at 0 or 255.
        final float step = 255f / Math.max(colorZones - 1, 1);
        for (int i = 0; i < dst.length; i++) {
            final int p = dst[i];
            dst[i] = Color.argb(Color.alpha(p), Math.round(Math.round(Color.red(p) / step) * step),
                    Math.round(Math.round(Color.green(p) / step) * step),
                    Math.round(Math.round(Color.blue(p) / step) * step));
        }
    }

    private boolean near(float[] p, float[] q) {
        final float dh = Math.abs(p[0] - q[0]) / 2f;
        return Math.min(dh, 180f - dh) <= hueRange && Math.abs(p[1] - q[1]) * 255f <= satRange
                && Math.abs(p[2] - q[2]) * 255f <= valueRange;
    }
}
