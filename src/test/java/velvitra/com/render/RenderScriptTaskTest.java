/*
 * Runs three single-bitmap render tasks through call() and checks a property of each result rather
 * than exact pixels. BlurRenderTask must turn a grey ramp into non-decreasing bands, exactly as
 * many as the levels. IntArrayFilterTask must paint only palette colours, and more than one of
 * them. ColorMatrixTask must move red's hue by the given degrees while keeping full saturation.
 * All three share one weak reference to the Robolectric application.
 */
package velvitra.com.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import velvitra.com.HSVchooser.HsvColor;

@RunWith(RobolectricTestRunner.class)
public class RenderScriptTaskTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own reference.
     */
    private final WeakReference<Context> context = new WeakReference<>(RuntimeEnvironment.getApplication());

    @Test
    public void notanTurnsAGreyRampIntoValueBands() {
        Bitmap ramp = Bitmap.createBitmap(64, 4, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 4; y++) {
                // Grey x * 4 goes from 0 to 252 in steps of 4, one grey per column, constant down
                // each column.
                ramp.setPixel(x, y, Color.rgb(x * 4, x * 4, x * 4));
            }
        }
        int levels = 3;
        // Grey levels from tone 0 to tint 1, halftones off, no flagged level and no selection, as
        // NotanImageFragment.startNotanTask passes them (colour 128 when nothing is chosen).
        float[] level = {0f, 0.5f, 1f};
        // One zero-filled array, levels long, is passed for all six of those arguments.
        float[] none = new float[levels];
        RenderParams params = new RenderParams(context, ramp, 1f, levels, 2f, new short[6], 0f, 1f, 0,
                level, level, level, false, 2500, true, false, none, none, none, none, none, none,
                1, new float[]{128}, new float[]{128}, new float[]{128});
        Bitmap notan = new BlurRenderTask(params).call();

        Set<Integer> bands = new HashSet<>();
        int previous = -1;
        for (int x = 0; x < 64; x++) {
            // Only the red channel is read as the grey, so this check assumes the output stays
            // grey.
            int grey = Color.red(notan.getPixel(x, 1));
            // previous starts at -1, so the first column passes for any grey. After that, greys
            // may stay equal but never fall from left to right.
            assertTrue(grey >= previous);
            previous = grey;
            bands.add(notan.getPixel(x, 1));
        }
        // Whole pixel values are counted, so exactly 3 means every level shows up and no
        // in-between colour does.
        assertEquals(levels, bands.size());
    }

    @Test
    public void posterUsesOnlyPaletteColours() {
        Bitmap photo = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 12; y++) {
            for (int x = 0; x < 16; x++) {
                // x * y is at most 15 * 11 = 165 and y * 21 at most 231, so every channel already
                // fits a byte.
                photo.setPixel(x, y, Color.rgb(x * 16, y * 21, (x * y) % 256));
            }
        }
        int[] palette = {Color.RED, Color.BLUE, Color.YELLOW, Color.BLACK, Color.WHITE};
        // Components as ImageOpenFragment.makePoster hands them over.
        int[] hues = new int[palette.length], sats = new int[palette.length], values = new int[palette.length];
        for (int i = 0; i < palette.length; i++) {
            // HsvColor splits each palette int, and its three index getters fill the arrays the
            // task takes.
            HsvColor hsv = new HsvColor(palette[i]);
            hues[i] = hsv.getHueIndex();
            sats[i] = hsv.getSaturationIndex();
            values[i] = hsv.getValueIndex();
        }
        // Both the colour count and the last argument are 5, the palette length.
        Bitmap poster = new IntArrayFilterTask(new PosterParams(context, photo, palette.length, hues, sats, values, 5)).call();

        Set<Integer> allowed = new HashSet<>();
        for (int c : palette) {
            allowed.add(c);
        }
        Set<Integer> used = new HashSet<>();
        for (int y = 0; y < 12; y++) {
            for (int x = 0; x < 16; x++) {
                // The match is against the full int, alpha included, and the palette constants are
                // opaque.
                assertTrue(allowed.contains(poster.getPixel(x, y)));
                used.add(poster.getPixel(x, y));
            }
        }
        // More than one colour used rules out a result that is one flat fill.
        assertTrue(used.size() > 1);
    }

    @Test
    public void fixedHueShiftMovesRedByThatManyDegrees() {
        Bitmap red = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        // eraseColor sets all four pixels to pure red, hue 0.
        red.eraseColor(Color.RED);
        // As PaletteFragment.runColorShift builds the job: fixed type, 40 degrees, 12 segments,
        // value-based shifting off, 3 levels at 100 %, no saturation or lightness shift.
        ImageJob job = new ImageJob(context, red, 0, 40, 12, false, 3,
                new int[]{100, 100, 100, 100, 100, 100, 100, 100, 100}, new int[36], 0, 0);
        Bitmap shifted = new ColorMatrixTask(job).call();

        float[] hsv = new float[3];
        // Color.colorToHSV gives hue in degrees and saturation from 0 to 1.
        Color.colorToHSV(shifted.getPixel(1, 1), hsv);
        // Hue 0 shifted by 40 must land within 1 degree of 40, with saturation still within 0.01
        // of 1.
        assertEquals(40f, hsv[0], 1f);
        assertEquals(1f, hsv[1], 0.01f);
    }
}
