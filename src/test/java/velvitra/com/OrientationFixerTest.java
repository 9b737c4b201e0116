/*
 * Writes a 40 x 20 JPEG, red on the left and blue on the right, into the Robolectric cache
 * directory and tags it with the EXIF quarter-turn orientation. It then passes the file's Uri and
 * the in-memory bitmap to OrientationFixer.correctOrientation and checks that the returned bitmap
 * is 20 x 40 with red on top and blue below. The EXIF tag is written after the JPEG is compressed,
 * because the FileOutputStream truncates the file and would drop an earlier tag.
 */
package velvitra.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class OrientationFixerTest {

    @Test
    public void orientationSixIsTurnedClockwise() throws Exception {
        // As stored by the camera: 40 x 20, left half red, right half blue.
        Bitmap stored = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 40; x++) {
                stored.setPixel(x, y, x < 20 ? Color.RED : Color.BLUE);
            }
        }
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 keeps both halves close to pure red and blue, so the loose thresholds in
            // isRed and isBlue still hold after JPEG loss.
            stored.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        Bitmap upright = OrientationFixer.correctOrientation(Uri.fromFile(file), stored, context);

        // Turned a quarter clockwise, the left (red) half ends on top.
        assertEquals(20, upright.getWidth());
        assertEquals(40, upright.getHeight());
        // In the 20 x 40 result, point (10,5) lies in the top half and (10,35) in the bottom half.
        // The stored columns x < 20 (red) end up on top after a clockwise turn.
        assertTrue(isRed(upright.getPixel(10, 5)));
        assertTrue(isBlue(upright.getPixel(10, 35)));
    }

    /**
     * Thresholds are used instead of exact colour equality because JPEG compression shifts channel
     * values a little, most near the red/blue seam.
     */
    private static boolean isRed(int c) {
        return Color.red(c) > 200 && Color.blue(c) < 50;
    }

    private static boolean isBlue(int c) {
        return Color.blue(c) > 200 && Color.red(c) < 50;
    }
}
