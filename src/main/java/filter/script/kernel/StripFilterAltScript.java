/*
 * Snaps each pixel's hue to the sector that wins a vote among its neighbours. The sector of every
 * input pixel is computed once. Then, for each pixel, the sectors in the clipped square are
 * counted, and the hue is set to the middle of the winning sector. setInput and setParams must
 * come before forEach.
 */
package filter.script.kernel;

import android.graphics.Color;

import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptC;

import java.util.Arrays;

/**
 * Hueshift2 strip kernel. Unlike StripFilterScript, the hue circle is cut into colorZones equal
 * sectors, and each pixel takes the middle hue of the sector most pixels in the square of the given
 * radius around it fall in (reads kept inside width x height), keeping its own saturation, value
 * and alpha.
 */
public class StripFilterAltScript extends ScriptC {
    private Allocation input;
    private int radius, width, height, colorZones;

    public StripFilterAltScript(RenderScript rs) {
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
        // A colorZones of 0 or less is treated as 1, which keeps the sector arithmetic from
        // dividing by zero.
        final int zones = Math.max(colorZones, 1);
        final float[] hsv = new float[3];
        final int[] zoneOf = new int[src.length];
        for (int i = 0; i < src.length; i++) {
            Color.colorToHSV(src[i], hsv);
            // With 6 zones, hue 95 gives 1.58, so sector 1. The min keeps a hue that rounds up to
            // 360 in the last sector.
            zoneOf[i] = Math.min((int) (hsv[0] * zones / 360f), zones - 1);
        }
        final int[] votes = new int[zones];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                Arrays.fill(votes, 0);
                final int i = y * w + x;
                // The vote starts from the pixel's own sector, and a sector replaces it only with
                // strictly more votes. Among tied sectors, the one that first reached the top
                // count stays.
                int zone = zoneOf[i];
                for (int ny = Math.max(y - radius, 0); ny <= Math.min(y + radius, maxY - 1); ny++) {
                    for (int nx = Math.max(x - radius, 0); nx <= Math.min(x + radius, maxX - 1); nx++) {
                        final int z = zoneOf[ny * w + nx];
                        votes[z]++;
                        if (votes[z] > votes[zone]) {
                            zone = z;
                        }
                    }
                }
                // The shared hsv array was overwritten by the first loop, so this pixel's
                // saturation and value are read again before the hue is replaced.
                Color.colorToHSV(src[i], hsv);
                // With 6 zones, sector 1 becomes (1.5) x 60 = 90 degrees.
                hsv[0] = (zone + 0.5f) * 360f / zones;
                dst[i] = Color.HSVToColor(Color.alpha(src[i]), hsv);
            }
        }
    }
}
