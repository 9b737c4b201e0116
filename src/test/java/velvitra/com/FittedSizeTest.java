/*
 * Checks FittedSize for a 14:11 picture below an 84 px header: portrait takes the full screen
 * width and derives the height from the ratio, landscape takes the height left under the header
 * and derives the width.
 */
package velvitra.com;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;
import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class FittedSizeTest {
    private static final float RATIO = 14f / 11f;

    @Test
    @Config(qualifiers = "w400dp-h700dp-port-mdpi")
    public void portraitFillsTheWidth() {
        Context context = RuntimeEnvironment.getApplication();
        // At mdpi one dp is one pixel, so the w400dp-h700dp qualifiers give a 400 x 700 px screen.
        int[] size = new FittedSize(84f, RATIO, Configuration.ORIENTATION_PORTRAIT, context).getSize();
        // 400 px wide, 400 / (14/11) = 314.3 high, well within 700 - 84.
        assertArrayEquals(new int[]{400, 314, 400, 314}, size);
    }

    @Test
    @Config(qualifiers = "w700dp-h400dp-land-mdpi")
    public void landscapeFillsTheHeightBelowTheHeader() {
        Context context = RuntimeEnvironment.getApplication();
        int[] size = new FittedSize(84f, RATIO, Configuration.ORIENTATION_LANDSCAPE, context).getSize();
        // 400 - 84 = 316 px high, 316 * 14/11 = 402.2 wide.
        assertArrayEquals(new int[]{402, 316, 402, 316}, size);
    }
}
