/*
 * Maps each pixel to a notan colour. The setters and setup only store state, so they must all run
 * before process. The level, lower and upper colour allocations hold one 0..1 value per level for
 * each channel, and they are scaled by 255 at use. The filter colour allocations hold colorCount
 * values on the 0..255 scale and are compared directly with pixel channels. A pixel is first given
 * its level or halftone colour, then possibly turned to gray, then possibly restored to its own
 * colour by a flag or by the selection filter.
 */
package app.render.scripts;

import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptC;

/**
 * Notan kernel: a pixel's luma (0.299 R + 0.587 G + 0.114 B) falls in one of `levels` equal bands
 * from toneMin to tintMax (below gives level 0, above the last level) and takes that level's
 * colour, or, with halftones shown, the lower halftone in the band's lowest quarter and the upper
 * halftone in its highest; gray type keeps only the colour's value (its largest channel). A flagged
 * level shows the pixel's own colour. With a selection only the pixels within colorSpread (squared
 * RGB distance, 0..255 channels) of a filter colour keep colour: the filter colour when showSpread
 * is on, else their own. Alpha is kept.
 */
public class PosterScript extends ScriptC {
    private Allocation input;
    /**
     * One short per level; only the value 1 marks a level that shows the pixel's own colour.
     */
    private Allocation levelFlags;
    private Allocation levelRed, levelGreen, levelBlue;
    private Allocation lowerRed, lowerGreen, lowerBlue;
    private Allocation upperRed, upperGreen, upperBlue;
    private Allocation filterRed, filterGreen, filterBlue;
    private int levels, colorType, colorSpread, colorCount;
    private float toneMin, tintMax;
    private boolean hasSelection, showSpread, showHalftones;

    public PosterScript(RenderScript rs) {
        super(rs);
    }

    public void setInput(Allocation in) {
        input = in;
    }

    public void setLevelFlags(Allocation flags) {
        levelFlags = flags;
    }

    public void setLevelRed(Allocation red) {
        levelRed = red;
    }

    public void setLevelGreen(Allocation green) {
        levelGreen = green;
    }

    public void setLevelBlue(Allocation blue) {
        levelBlue = blue;
    }

    public void setLowerRed(Allocation red) {
        lowerRed = red;
    }

    public void setLowerGreen(Allocation green) {
        lowerGreen = green;
    }

    public void setLowerBlue(Allocation blue) {
        lowerBlue = blue;
    }

    public void setUpperRed(Allocation red) {
        upperRed = red;
    }

    public void setUpperGreen(Allocation green) {
        upperGreen = green;
    }

    public void setUpperBlue(Allocation blue) {
        upperBlue = blue;
    }

    public void setFilterRed(Allocation red) {
        filterRed = red;
    }

    public void setFilterGreen(Allocation green) {
        filterGreen = green;
    }

    public void setFilterBlue(Allocation blue) {
        filterBlue = blue;
    }

    public void setup(int levels, float toneMin, float tintMax, int colorType, boolean hasSelection, int colorSpread, boolean showSpread, boolean showHalftones, int colorCount) {
        this.levels = levels;
        this.toneMin = toneMin;
        this.tintMax = tintMax;
        this.colorType = colorType;
        this.hasSelection = hasSelection;
        this.colorSpread = colorSpread;
        this.showSpread = showSpread;
        this.showHalftones = showHalftones;
        this.colorCount = colorCount;
    }

    public void process(Allocation in, Allocation out) {
        // Pixels come from the allocation given to setInput, while the loop count comes from the
        // type of in. Both must hold at least that many pixels.
        int[] src = input.getArgb();
        int[] dst = out.getArgb();
        short[] flags = levelFlags.getShorts();
        // For example, toneMin 0.1, tintMax 0.9 and levels 4 give a band width of 0.2.
        float bandWidth = (tintMax - toneMin) / levels;
        for (int i = 0; i < in.getType().getCount(); i++) {
            int p = src[i];
            int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
            float luma = (0.299f * r + 0.587f * g + 0.114f * b) / 255f;
            float band = (luma - toneMin) / bandWidth;
            // Luma 0.45 gives band 1.75, so level 1 with place 0.75. That is not above 0.75, so
            // the level colour is kept. Luma 0.5 gives band 2.0, so level 2 with place 0.0, which
            // takes the lower halftone. Below toneMin, floor gives a negative level that clamps to
            // 0, and place then goes below 0, so the pixel takes the lower halftone. Above
            // tintMax, for example band 4.5, the level clamps to 3 and place 1.5 takes the upper
            // halftone.
            int level = Math.min(Math.max((int) Math.floor(band), 0), levels - 1);
            float place = band - level;
            float[] red = levelRed.getFloats(), green = levelGreen.getFloats(), blue = levelBlue.getFloats();
            if (showHalftones && place < 0.25f) {
                red = lowerRed.getFloats();
                green = lowerGreen.getFloats();
                blue = lowerBlue.getFloats();
            } else if (showHalftones && place > 0.75f) {
                red = upperRed.getFloats();
                green = upperGreen.getFloats();
                blue = upperBlue.getFloats();
            }
            int outR = Math.round(red[level] * 255f), outG = Math.round(green[level] * 255f), outB = Math.round(blue[level] * 255f);
            if (colorType == 0) {
                // The largest channel equals the HSV value of the colour, and it is copied to all
                // three channels.
                outR = Math.max(outR, Math.max(outG, outB));
                outG = outR;
                outB = outR;
            }
            // The length check lets the flag array be shorter than levels. While a selection with
            // colours is active, flags are ignored, and the filter loop below decides which pixels
            // keep colour.
            if (level < flags.length && flags[level] == 1 && !(hasSelection && colorCount > 0)) {
                outR = r;
                outG = g;
                outB = b;
            }
            if (hasSelection && colorCount > 0) {
                for (int k = 0; k < colorCount; k++) {
                    float dr = r - filterRed.getFloats()[k], dg = g - filterGreen.getFloats()[k], db = b - filterBlue.getFloats()[k];
                    // colorSpread is compared with the squared distance, so 900 keeps pixels
                    // within a distance of 30. The first filter colour that matches wins because
                    // of the break. Unmatched pixels keep their level colour.
                    if (dr * dr + dg * dg + db * db <= colorSpread) {
                        outR = showSpread ? Math.round(filterRed.getFloats()[k]) : r;
                        outG = showSpread ? Math.round(filterGreen.getFloats()[k]) : g;
                        outB = showSpread ? Math.round(filterBlue.getFloats()[k]) : b;
                        break;
                    }
                }
            }
            // Rounded palette values outside 0..1 would overflow a byte, so each channel is
            // clamped before packing.
            dst[i] = (p & 0xff000000) | (clamp(outR) << 16) | (clamp(outG) << 8) | clamp(outB);
        }
    }

    private static int clamp(int c) {
        return Math.min(Math.max(c, 0), 255);
    }
}
