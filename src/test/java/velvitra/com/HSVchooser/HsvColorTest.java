/*
 * Checks that HsvColor gives back the same colour int whether built from the int or from
 * colorToHsv's array, and that colorToHsv yields hue in degrees with saturation and value in
 * percent.
 */
package velvitra.com.HSVchooser;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HsvColorTest {

    @Test
    public void givesBackAColourFromItsOwnComponents() {
        int[] colors = {Color.RED, Color.rgb(51, 102, 153), Color.rgb(18, 171, 52), Color.rgb(128, 128, 128),
                Color.WHITE, Color.BLACK, Color.rgb(250, 10, 200)};
        for (int color : colors) {
            assertEquals(color, new HsvColor(color).toColor());
            assertEquals(color, new HsvColor(HsvColor.colorToHsv(color)).toColor());
        }
        float[] hsv = HsvColor.colorToHsv(Color.rgb(51, 102, 153));
        // For rgb(51, 102, 153): value 153 / 255 = 60 %, saturation (153 - 51) / 153 = 66.67 %.
        assertEquals(210f, hsv[0], 0.01f);
        assertEquals(66.67f, hsv[1], 0.01f);
        assertEquals(60f, hsv[2], 0.01f);
        assertEquals(Color.rgb(0, 0, 255), new HsvColor(new float[]{240f, 100f, 100f}).toColor());
    }
}
