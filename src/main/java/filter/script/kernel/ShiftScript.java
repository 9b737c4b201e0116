/*
 * Runs the second pass of the poster filter. It reads the index and distance pairs that
 * PosterizeScript left in coords, rebuilds the same palette, and lets each pixel take the colour
 * that wins a vote in the square around it. Both coords and the pixel arrays are indexed with row
 * stride width, so they must share that layout. All setters must come before forEach.
 */
package filter.script.kernel;

import java.util.Arrays;

import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptC;

/**
 * Poster kernel, brush pass: each pixel takes the palette colour most frequent (by the index
 * PosterizeScript left in coords) in the sides x sides square around it, ties going to the pixel's
 * own colour, else to the smaller summed distance. Reads stay inside width x height; the input's
 * alpha is kept.
 */
public class ShiftScript extends ScriptC {
    private Allocation input;
    private Allocation hues, saturations, values;
    private Allocation coords;
    private int colorCount, sides, width, height;

    public ShiftScript(RenderScript rs) {
        super(rs);
    }

    public void setInput(Allocation in) {
        input = in;
    }

    public void setHues(Allocation hues) {
        this.hues = hues;
    }

    public void setSaturations(Allocation saturations) {
        this.saturations = saturations;
    }

    public void setValues(Allocation values) {
        this.values = values;
    }

    public void setCoords(Allocation coords) {
        this.coords = coords;
    }

    public void setParams(int colorCount, int sides, int width, int height) {
        this.colorCount = colorCount;
        this.sides = sides;
        this.width = width;
        this.height = height;
    }

    public void forEach(Allocation out) {
        int[] palette = PosterizeScript.paletteColors(hues, saturations, values, colorCount);
        int[] src = input.getArgb();
        int[] dst = out.getArgb();
        int[] indexAndDistance = coords.getInts();
        // sides 5 gives reach 2, a 5 x 5 window, clipped at the image edges.
        int reach = sides / 2;
        int[] counts = new int[colorCount];
        // The summed distances are kept as longs. A window of about 11,000 pixels, each at the
        // largest distance of 195075, would pass the int range.
        long[] distances = new long[colorCount];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int own = indexAndDistance[2 * (y * width + x)];
                // Pixels that got no palette colour in the first pass (index -1) are copied
                // through.
                if (own < 0) {
                    dst[y * width + x] = src[y * width + x];
                    continue;
                }
                Arrays.fill(counts, 0);
                Arrays.fill(distances, 0);
                for (int v = Math.max(y - reach, 0); v <= Math.min(y + reach, height - 1); v++) {
                    for (int u = Math.max(x - reach, 0); u <= Math.min(x + reach, width - 1); u++) {
                        int k = indexAndDistance[2 * (v * width + u)];
                        counts[k]++;
                        distances[k] += indexAndDistance[2 * (v * width + u) + 1];
                    }
                }
                int best = own;
                for (int k = 0; k < colorCount; k++) {
                    // A tie never replaces the pixel's own colour. For example, if own and colour
                    // 2 both have 4 votes, own stays. Once a colour with more votes has taken
                    // over, later ties go to the smaller summed distance.
                    if (counts[k] > counts[best] || (counts[k] == counts[best] && best != own && distances[k] < distances[best])) {
                        best = k;
                    }
                }
                // The input pixel supplies the alpha.
                dst[y * width + x] = (src[y * width + x] & 0xff000000) | (palette[best] & 0x00ffffff);
            }
        }
    }
}
