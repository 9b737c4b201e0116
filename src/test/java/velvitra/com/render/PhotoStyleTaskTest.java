/*
 * Runs four photo-style tasks that each return a list of strips on small gradient bitmaps. check()
 * joins the strips, trims the overlap, and asserts that they rebuild the input's exact size while
 * changing more than half of its pixels. A separate test feeds ColumnBlurTask four identical
 * quarters and requires four identical outputs. All tasks run on the test thread through call(),
 * taking their settings from BlurParams or HueShiftParams.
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
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PhotoStyleTaskTest {
    // PaletteFragment's defaults: point size 9, facet size 3, 16 colour zones, ranges 25/30/20 %.
    private static final int POINT = 9, FACET = 3, ZONES = 16, HUE = 45, SAT = 76, VALUE = 51;

    @Test
    public void eachPhotoStyleReturnsTheInputSizeWithOtherPixels() {
        WeakReference<Context> context = new WeakReference<>(RuntimeEnvironment.getApplication());
        Bitmap source = Bitmap.createBitmap(40, 24, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 24; y++) {
            for (int x = 0; x < 40; x++) {
                // Red rises by 6 and blue falls by 3 per column, and green rises by 10 per row.
                // All values stay within 0..255, so no two pixels in a row match and any change is
                // detectable.
                source.setPixel(x, y, Color.rgb(x * 6, y * 10, 255 - x * 3));
            }
        }
        // The comparison uses an immutable copy, so it does not depend on whether a task writes
        // into source.
        Bitmap copy = source.copy(Bitmap.Config.ARGB_8888, false);
        // The last constructor argument runs from 1 to 3 passes, and every style must pass check()
        // at each count.
        for (int passes = 1; passes <= 3; passes++) {
            // As PaletteFragment.runFilter builds each style's task.
            check(copy, new HalfStripFilterTask(new BlurParams(context, source, POINT, HUE, SAT, VALUE, ZONES, passes)).call(), POINT);
            check(copy, new ColumnBlurTask(new BlurParams(context, source, FACET, HUE, SAT, VALUE, ZONES, passes)).call(), FACET);
            check(copy, new SplitStripFilterTask(new HueShiftParams(context, source, FACET, ZONES, passes)).call(), FACET);
            check(copy, new SplitStripFilterAltTask(new HueShiftParams(context, source, FACET, ZONES, passes)).call(), FACET);
        }
    }

    @Test
    public void edgeFindTreatsEveryColumnAlike() {
        // Four identical quarters and no overlap: every column must come out the same, second pass
        // included.
        Bitmap source = Bitmap.createBitmap(40, 24, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 24; y++) {
            for (int x = 0; x < 40; x++) {
                source.setPixel(x, y, Color.rgb(x % 10 % 3 * 120, y % 6 * 50, x % 10 % 2 * 200));
            }
        }
        // A size of 0 gives strips with no overlap columns. The pattern repeats every 10 columns
        // (x % 10), so each quarter of the 40 columns holds the same pixels.
        ArrayList<Bitmap> columns = new ColumnBlurTask(new BlurParams(
                new WeakReference<>(RuntimeEnvironment.getApplication()), source, 0, HUE, SAT, VALUE, ZONES, 2)).call();
        for (int i = 1; i < 4; i++) {
            // sameAs compares both dimensions and every pixel, so the four strips must match
            // exactly.
            assertTrue("column " + i, columns.get(0).sameAs(columns.get(i)));
        }
    }

    @Test
    public void aWidthThatIsNoMultipleOfFourKeepsEveryColumn() {
        WeakReference<Context> context = new WeakReference<>(RuntimeEnvironment.getApplication());
        // 43 columns: the quarters start at 10, 21 and 32, and the halves at 21.
        Bitmap source = Bitmap.createBitmap(43, 24, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 24; y++) {
            for (int x = 0; x < 43; x++) {
                source.setPixel(x, y, Color.rgb(x * 6, y * 10, 255 - x * 3));
            }
        }
        Bitmap copy = source.copy(Bitmap.Config.ARGB_8888, false);
        // Only one pass is run for the odd width.
        check(copy, new HalfStripFilterTask(new BlurParams(context, source, POINT, HUE, SAT, VALUE, ZONES, 1)).call(), POINT);
        check(copy, new ColumnBlurTask(new BlurParams(context, source, FACET, HUE, SAT, VALUE, ZONES, 1)).call(), FACET);
        check(copy, new SplitStripFilterTask(new HueShiftParams(context, source, FACET, ZONES, 1)).call(), FACET);
        check(copy, new SplitStripFilterAltTask(new HueShiftParams(context, source, FACET, ZONES, 1)).call(), FACET);
    }

    // Joins the strips as PaletteFragment does (every strip but the last loses its overlap columns)
    // and compares the joined picture with the input.
    private static void check(Bitmap input, ArrayList<Bitmap> strips, int overlap) {
        int width = 0;
        for (int i = 0; i < strips.size(); i++) {
            // Only the last strip keeps its full width. For example, strips 13, 13, 13 and 10 wide
            // with overlap 3 add up to 10 + 10 + 10 + 10 = 40.
            width += strips.get(i).getWidth() - (i < strips.size() - 1 ? overlap : 0);
            assertEquals(input.getHeight(), strips.get(i).getHeight());
        }
        assertEquals(input.getWidth(), width);
        // x0 is the input column where the current strip's kept part begins.
        int changed = 0, x0 = 0;
        for (int i = 0; i < strips.size(); i++) {
            Bitmap strip = strips.get(i);
            int w = strip.getWidth() - (i < strips.size() - 1 ? overlap : 0);
            for (int y = 0; y < input.getHeight(); y++) {
                for (int x = 0; x < w; x++) {
                    // Strip column x is lined up with input column x0 + x. The overlap columns at
                    // a strip's right end are never compared.
                    if (strip.getPixel(x, y) != input.getPixel(x0 + x, y)) {
                        changed++;
                    }
                }
            }
            x0 += w;
        }
        // Integer division sets the bar: for 40x24 more than 960 / 2 = 480 pixels must differ, so
        // a task that returns its input unchanged fails.
        assertTrue("changed " + changed, changed > input.getWidth() * input.getHeight() / 2);
    }
}
