/*
 * Runs the first pass of the poster filter. It builds the palette from the hue, saturation and
 * value allocations, colours each pixel with its nearest palette entry, and records per pixel the
 * index and squared distance that ShiftScript later reads. All setters must come before forEach.
 * coords holds interleaved ints: 2i is the index and 2i + 1 is the distance.
 */
package filter.script.kernel;

import android.graphics.Color;

import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptC;

/**
 * Poster kernel, first pass: the palette colours come from their hue (degrees), saturation and
 * value (percent); each pixel takes the palette colour nearest in squared RGB distance and its
 * alpha is kept. coords records per pixel that colour's index (x) and the distance (y).
 */
public class PosterizeScript extends ScriptC {
    private Allocation input;
    private Allocation hues, saturations, values;
    private Allocation coords;
    private int colorCount;

    public PosterizeScript(RenderScript rs) {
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

    public void setColorCount(int colorCount) {
        this.colorCount = colorCount;
    }

    public void forEach(Allocation out) {
        int[] palette = paletteColors(hues, saturations, values, colorCount);
        int[] src = input.getArgb();
        int[] dst = out.getArgb();
        int[] indexAndDistance = coords.getInts();
        for (int i = 0; i < src.length; i++) {
            int p = src[i];
            // With colorCount 0, no colour is found. The pixel is copied unchanged and index -1 is
            // recorded.
            int best = -1;
            int bestDistance = Integer.MAX_VALUE;
            for (int k = 0; k < colorCount; k++) {
                int dr = Color.red(p) - Color.red(palette[k]);
                int dg = Color.green(p) - Color.green(palette[k]);
                int db = Color.blue(p) - Color.blue(palette[k]);
                // The largest possible value, 3 x 255 x 255 = 195075, fits an int.
                int distance = dr * dr + dg * dg + db * db;
                // A strict comparison keeps the first of several equally near palette colours.
                if (distance < bestDistance) {
                    best = k;
                    bestDistance = distance;
                }
            }
            indexAndDistance[2 * i] = best;
            indexAndDistance[2 * i + 1] = bestDistance;
            dst[i] = best < 0 ? p : (p & 0xff000000) | (palette[best] & 0x00ffffff);
        }
    }

    /**
     * Shared with ShiftScript, so both passes derive the same palette from the same allocations.
     * For example, hue 120, saturation 100 and value 50 become HSV (120, 1.0, 0.5), a half-value
     * green.
     */
    static int[] paletteColors(Allocation hues, Allocation saturations, Allocation values, int colorCount) {
        int[] palette = new int[colorCount];
        for (int k = 0; k < colorCount; k++) {
            palette[k] = Color.HSVToColor(new float[]{hues.getInts()[k], saturations.getInts()[k] / 100f, values.getInts()[k] / 100f});
        }
        return palette;
    }
}
