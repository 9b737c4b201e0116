/*
 * Box-blurs each pixel over the clipped square, then snaps the mean's hue to the middle of its
 * sector. The sums cover alpha as well, so the output alpha is the mean alpha. setInput and
 * setParams must come before forEach.
 */
package filter.script.kernel;

import android.graphics.Color;

import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptC;

/**
 * Hueshift1 strip kernel: each pixel becomes the mean of the square of the given radius around it
 * (reads kept inside width x height), and that mean's hue is then moved to the middle of the one of
 * colorZones equal hue sectors it falls in, keeping its saturation, value and alpha.
 */
public class StripFilterScript extends ScriptC {
    private Allocation input;
    private int radius, width, height, colorZones;

    public StripFilterScript(RenderScript rs) {
        super(rs);
    }

    public void setInput(Allocation in) {
        input = in;
    }

    public void setParams(int radius, int width, int height, int colorZones) {
        this.radius = radius;
        this.width = width;
        this.height = height;
        this.colorZones = colorZones;
    }

    public void forEach(Allocation out) {
        final int[] src = input.getArgb();
        final int[] dst = out.getArgb();
        final int w = out.getType().getX(), h = out.getType().getY();
        final int maxX = Math.min(width, w), maxY = Math.min(height, h);
        // A colorZones of 0 or less counts as 1, so the whole hue circle is one sector and every
        // hue becomes 180.
        final int zones = Math.max(colorZones, 1);
        final float[] hsv = new float[3];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int ny = Math.max(y - radius, 0); ny <= Math.min(y + radius, maxY - 1); ny++) {
                    for (int nx = Math.max(x - radius, 0); nx <= Math.min(x + radius, maxX - 1); nx++) {
                        final int p = src[ny * w + nx];
                        a += Color.alpha(p);
                        r += Color.red(p);
                        g += Color.green(p);
                        b += Color.blue(p);
                        n++;
                    }
                }
                final int i = y * w + x;
                // n is 0 when the square holds no pixel inside width x height, for example when x
                // - radius is at least maxX. Such pixels are copied unchanged.
                if (n == 0) {
                    dst[i] = src[i];
                    continue;
                }
                // The integer division truncates each mean. Color.rgb makes the colour opaque, so
                // the mean alpha is passed separately below.
                Color.colorToHSV(Color.rgb(r / n, g / n, b / n), hsv);
                // With 4 zones, a mean hue of 200 gives 2.2, so sector 2, and the hue becomes 225.
                final int zone = Math.min((int) (hsv[0] * zones / 360f), zones - 1);
                hsv[0] = (zone + 0.5f) * 360f / zones;
                dst[i] = Color.HSVToColor(a / n, hsv);
            }
        }
    }
}
