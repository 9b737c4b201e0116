/*
 * Reads the EXIF orientation of the image behind a content URI. When that orientation asks for a
 * rotation or a mirror, returns a new bitmap drawn through a matching matrix.
 */
package velvitra.com;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.InputStream;

/**
 * Turns a bitmap upright by the EXIF orientation of the image it was read from.
 */
public class OrientationFixer {

    /**
     * Returns the bitmap itself when it is null, already upright, or the EXIF data cannot be read.
     */
    public static Bitmap correctOrientation(Uri uri, Bitmap bitmap, Context context) {
        if (bitmap == null || uri == null) {
            return bitmap;
        }
        ExifInterface exif;
        // The stream is opened only to read the EXIF tags, and try-with-resources closes it before
        // the bitmap is touched.
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) {
                return bitmap;
            }
            exif = new ExifInterface(input);
        } catch (Exception e) {
            return bitmap;
        }
        int degrees = exif.getRotationDegrees();
        boolean flipped = exif.isFlipped();
        if (degrees == 0 && !flipped) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        if (flipped) {
            // The mirror is post-multiplied, so it is applied after the rotation.
            matrix.postScale(-1, 1);
        }
        // This makes a new bitmap of the same pixel area through the matrix; a quarter turn swaps
        // its width and height, and the input bitmap is left as it was.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
