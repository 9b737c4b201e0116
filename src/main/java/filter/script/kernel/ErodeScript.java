/*
 * Erodes the image towards darker matching neighbours. The comparisons use the reference
 * allocation, whose red, green and blue hold hue in half degrees, saturation and value, as
 * ReferenceScript writes them. The colour that is copied comes from the input allocation at the
 * chosen position. setInput, setReference and setParams must all come before forEach.
 */
package filter.script.kernel;

import android.graphics.Color;

import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptC;

/**
 * Pixelmatch erosion kernel: each pixel takes the colour of the darkest pixel (lowest reference
 * value) in the pointSize x pointSize square around it whose reference hue, saturation and value
 * lie within hueRange, satRange and valueRange of its own, and each channel of that colour is then
 * reduced to colorZones levels. Reads stay inside width x height.
 */
public class ErodeScript extends ScriptC {
    private Allocation input;
    private Allocation reference;
    private int pointSize, hueRange, satRange, valueRange, colorZones, width, height;

    public ErodeScript(RenderScript rs) {
        super(rs);
    }

    public void setInput(Allocation in) {
        input = in;
    }

    public void setReference(Allocation ref) {
        reference = ref;
    }

    public void setParams(int pointSize, int hueRange, int satRange, int valueRange, int colorZones, int width, int height) {
        this.pointSize = pointSize;
        this.hueRange = hueRange;
        this.satRange = satRange;
        this.valueRange = valueRange;
        this.colorZones = colorZones;
        this.width = width;
        this.height = height;
    }

    public void forEach(Allocation out) {
        final int[] src = input.getArgb();
        final int[] ref = reference.getArgb();
        final int[] dst = out.getArgb();
        final int w = out.getType().getX(), h = out.getType().getY();
        final int maxX = Math.min(width, w), maxY = Math.min(height, h);
        // pointSize 5 gives reach 2, a 5 x 5 square. An even pointSize such as 4 also gives reach
        // 2, so the square is 5 x 5 as well.
        final int r = pointSize / 2;
        final float step = 255f / Math.max(colorZones - 1, 1);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                final int i = y * w + x;
                final int c = ref[i];
                // The search starts from the pixel itself, and only a strictly lower value
                // replaces it. With no darker similar neighbour the pixel keeps its own colour,
                // and among equal values the first found wins.
                int best = i;
                int bestValue = Color.blue(c);
                for (int ny = Math.max(y - r, 0); ny <= Math.min(y + r, maxY - 1); ny++) {
                    for (int nx = Math.max(x - r, 0); nx <= Math.min(x + r, maxX - 1); nx++) {
                        final int q = ref[ny * w + nx];
                        // The hue is on a 0..180 scale, so red values 175 and 5 differ by 170 and
                        // count as 10 apart.
                        final int dh = Math.abs(Color.red(q) - Color.red(c));
                        if (Math.min(dh, 180 - dh) <= hueRange
                                && Math.abs(Color.green(q) - Color.green(c)) <= satRange
                                && Math.abs(Color.blue(q) - Color.blue(c)) <= valueRange
                                && Color.blue(q) < bestValue) {
                            best = ny * w + nx;
                            bestValue = Color.blue(q);
                        }
                    }
                }
                final int p = src[best];
                // The channels are quantized as in EdgeDownUpScript. With colorZones 3, red 100
                // becomes 128.
                dst[i] = Color.argb(Color.alpha(p),
                        Math.round(Math.round(Color.red(p) / step) * step),
                        Math.round(Math.round(Color.green(p) / step) * step),
                        Math.round(Math.round(Color.blue(p) / step) * step));
            }
        }
    }
}
