/*
 * Samples a bitmap's pixels into RGB triples and passes them to QuantizeOutput.quantize to get a
 * palette of nColors. The static extractPalette path needs no instance: it validates the sampling
 * step, collects every quality-th opaque enough pixel, and quantizes. An instance holds accuracy
 * and colorPriority, read from shared preferences in the constructor and replaced by onEvent when
 * GridSettings arrive, and hands them to a QuantizeOutput built in the constructor.
 */
package velvitra.com.palette;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.util.Arrays;

import velvitra.com.events.GridSettings;

public class PaletteExtractor {
    private int accuracy;
    private int colorPriority;
    private final Context context;

    public PaletteExtractor(Context context) {
        this.context = context;
        loadPreferences();

        new QuantizeOutput(accuracy, colorPriority);
    }


    public static QuantizeOutput.QuantizedColors extractPalette(Bitmap image, int nColors, int quality, boolean filter) {
        return extract(image, nColors, quality, filter);
    }

    private static QuantizeOutput.QuantizedColors extract(Bitmap bitmap, int nColors, int quality, boolean filter) {
        // quality is the sampling step; a value of 0 would make the ceiling division below divide
        // by zero and the loop never advance.
        if (quality < 1) {
            throw new IllegalArgumentException("Specified quality should be greater then 0.");
        }

        int[][] pixels = collectPixels(bitmap, quality, filter);
        return QuantizeOutput.quantize(pixels, nColors);
    }

    private static int[][] collectPixels(Bitmap bitmap, int quality, boolean filter) {

        // The buffer is sized by the allocation, which can be larger than width * height * 4, and
        // configs with fewer than 4 bytes per pixel give a smaller length; either way the check
        // below throws.
        final ByteBuffer buffer = ByteBuffer.allocate(bitmap.getAllocationByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        final byte[] bytes = buffer.array();

        final int pixelCount = bitmap.getWidth() * bitmap.getHeight();

        final int expectedDataLength = 4 * pixelCount;
        if (expectedDataLength != bytes.length) {
            throw new IllegalArgumentException("(expectedDataLength = " + expectedDataLength + ") != (pixels.length = " + bytes.length + ")");
        }


        // Ceiling division: 10 pixels with quality 3 give 4 slots, for pixels 0, 3, 6 and 9.
        int totalPixels = (pixelCount + quality - 1) / quality;
        int[][] pixelArray = new int[totalPixels][];

        int count = 0;
        for (int pixel = 0; pixel < pixelCount; pixel += quality) {
            int i = pixel * 4;
            // convert bytes to int then ints to red green and blue
            final int r = bytes[i] & 0xff;
            final int g = bytes[i + 1] & 0xff;
            final int b = bytes[i + 2] & 0xff;
            final int a = bytes[i + 3] & 0xff; // alpha

            // skip mostly transparent pixels, and near-white ones when filtering
            if (a >= 125 && !(filter && r > 250 && g > 250 && b > 250)) {
                pixelArray[count] = new int[]{r, g, b};
                count++;
            }
        }
        // resize the array
        return Arrays.copyOfRange(pixelArray, 0, count);
    }


    private void loadPreferences() {
        SharedPreferences sharedPref = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
        // Falls back to accuracy 5 and priority 0 when the keys were never saved.
        accuracy = sharedPref.getInt("p-palette_accuracy", 5);
        colorPriority = sharedPref.getInt("p-palette_color_priority", 0);
    }

    /**
     * Only updates the fields; the static extraction path does not read them.
     */
    public void onEvent(GridSettings settings) {
        accuracy = settings.getColorAccuracy();
        colorPriority = settings.getColorPriority();
    }

}
