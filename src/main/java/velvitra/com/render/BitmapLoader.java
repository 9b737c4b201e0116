/*
 * Loads the image behind a request's Uri as a downsampled Bitmap, optionally rotates and crops it,
 * and reports failure through an EventBus TaskResult and a message dialog. call() drives
 * everything and must set the context field first, because readImageSize, decodeSampled and
 * logMemoryEstimates all read it. readImageSize measures the image without decoding pixels,
 * loadBitmap rejects images that are too large or too small, and decodeSampled picks an
 * inSampleSize from the request's target size and sample mode. Size estimates in MB are written to
 * the "myAppPrefs" SharedPreferences along the way.
 */
package velvitra.com.render;

import androidx.exifinterface.media.ExifInterface;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.fragment.app.FragmentManager;

import de.greenrobot.event.EventBus;

import com.velvitra.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.concurrent.Callable;

import velvitra.com.dialogs.MessageDialog;

public class BitmapLoader implements Callable<Bitmap> {
    private final BitmapRequest request;
    private Context context;
    /**
     * Set by loadBitmap when the pixel count reaches the hard limit; call() reads it to choose the
     * oversize message over the generic storage message.
     */
    private boolean oversizeFlag = false;

    public BitmapLoader(BitmapRequest request) {
        this.request = request;
    }

    @Override
    public Bitmap call() {
        Uri uri = request.getUri();
        context = request.getContextRef().get();
        Bitmap localBitmap = null;
        try {
            // Returns null without throwing when the Uri is null, the image is over the pixel
            // limit, has 1000 pixels or fewer, or fails to decode.
            localBitmap = loadBitmap(uri); // resize interimg using BitmapFactory Options.inSampleSize
            if (request.needsRotation() && request.getRotation() != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(request.getRotation());
                Bitmap unCroppedBitmap = Bitmap.createBitmap(localBitmap, 0, 0, localBitmap.getWidth(), localBitmap.getHeight(), matrix, true);
                int bitmapWidth  = unCroppedBitmap.getWidth();
                int bitmapHeight = unCroppedBitmap.getHeight();
                double bitmapRadians = Math.toRadians(request.getRotation());
                // Each side is trimmed by the other side times sin(angle) to cut away the blank
                // corners the rotation added. For 10 degrees on a rotated 1000x800 bitmap, sin is
                // about 0.1736, so 138 pixels come off left and right and 173 off top and bottom,
                // leaving a 724x454 crop.
                int unusedBitmapRadiansWidth = Math.abs((int)(bitmapHeight * Math.sin(bitmapRadians)));
                int unusedBitmapRadiansHeight = Math.abs((int)(bitmapWidth * Math.sin(bitmapRadians)));
                localBitmap = Bitmap.createBitmap(
                        unCroppedBitmap, unusedBitmapRadiansWidth, unusedBitmapRadiansHeight,
                        bitmapWidth - unusedBitmapRadiansWidth * 2,
                        bitmapHeight - unusedBitmapRadiansHeight * 2);
            }
        } catch (Exception loadException) {
            // Any exception, including one from the rotation or crop, is posted as a failed
            // SetSelectedBitmap result; if it came after loading, localBitmap still holds the
            // unrotated image and that is returned.
            TaskResult loadResult = new TaskResult("SetSelectedBitmap", false, loadException, null);
            EventBus.getDefault().post(loadResult);
        }
        if (localBitmap == null) {
            String messageString;
            String warningTitle = context.getString(R.string.image_open_error_opening_file);
            if (oversizeFlag) { messageString = context.getString(R.string.image_open_over_max_image_size); }
            else { messageString = context.getString(R.string.image_open_problem_local_storage); }
            FragmentManager fm = request.getFragmentManager();
            MessageDialog.newInstance(warningTitle, messageString).show(fm, "dialog");
        }
        return localBitmap;
    }

    /**
     * Gates decoding on the pixel count from readImageSize. At 100 * 1024 * 1024 = 104,857,600
     * pixels or more it only sets oversizeFlag. At 1000 pixels or fewer it returns null without
     * flagging, so call() shows the storage message. That includes the -1 by -1 bounds
     * BitmapFactory reports on a failed decode, whose product is 1.
     */
    private Bitmap loadBitmap(Uri selectedImage) {
        Bitmap bitmap = null;
        if (selectedImage != null) {
            int[] imageSize = readImageSize(selectedImage);
            int imageWidth = imageSize[0];
            int imageHeight = imageSize[1];
            int limitCheck = imageWidth * imageHeight;
            if (limitCheck >= 100 * 1024 * 1024) {
                oversizeFlag = true;
            } else if (limitCheck > 1000) {
                bitmap = decodeSampled(selectedImage, imageWidth, imageHeight);
            }
        }
        return bitmap;
    }

    /**
     * Returns the largest power of two at which both halved dimensions, divided by it, still reach
     * the requested size, or 1 when the image already fits. For 4000x3000 and a 1000x1000 request
     * the halves are 2000 and 1500: scale 1 passes and becomes 2, then 1000 and 750 fail on
     * height, so 2 is returned. Note reqHeight comes before reqWidth.
     */
    private static int computeSampleSize(int width, int height, int reqHeight, int reqWidth) {
        int imageScale = 1;
        if ((width > reqWidth) || (height > reqHeight)) {
            final int halfWidth = width / 2;
            final int halfHeight = height / 2;
            while (((halfWidth / imageScale) >= reqWidth) && (halfHeight / imageScale) >= reqHeight) {
                imageScale *= 2;
            }
        }
        return imageScale;
    }

    /**
     * The stored dimensions are swapped for EXIF 90 and 270 degree orientations before the sample
     * size is computed, so they are compared with reqWidth and reqHeight in display orientation.
     * If the stream or EXIF cannot be read, the IOException is ignored and the unswapped
     * dimensions are used.
     */
    private Bitmap decodeSampled(Uri selectedImage, int imageWidth, int imageHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            try (InputStream input = context.getContentResolver().openInputStream(selectedImage)) {
                if (input != null) {
                    ExifInterface exif = new ExifInterface(input);
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            int temp = imageWidth;
                            imageWidth = imageHeight;
                            imageHeight = temp;
                    }
                }
            }
        } catch (IOException e) {
        }
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inJustDecodeBounds = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            options.inPreferQualityOverSpeed = true;
        }
        int sized = computeSampleSize(imageWidth, imageHeight, request.getReqHeight(), request.getReqWidth());
        int sampleBase;
        if (request.needsRotation()) {
            sampleBase = request.getRotatedSampleMode();
        } else {
            sampleBase = request.getSampleMode();
        }
        // Modes 0 to 3 multiply the computed size by 1, 2, 4 or 8, so with sized 2, mode 2 decodes
        // at 1/8 of each side. Any other mode leaves inSampleSize at its default, which
        // BitmapFactory treats as 1.
        switch (sampleBase) {
            case 0:
                options.inSampleSize = sized;
                break;
            case 1:
                options.inSampleSize = sized * 2;
                break;
            case 2:
                options.inSampleSize = sized * 4;
                break;
            case 3:
                options.inSampleSize = sized * 8;
                break;
        }
        Bitmap bitmap = null;

        // A second stream is opened because the EXIF stream was closed; a decode failure leaves
        // bitmap null, which call() turns into the storage-error dialog.
        try (InputStream input = context.getContentResolver().openInputStream(selectedImage)) {
            bitmap = BitmapFactory.decodeStream(input, null, options);
        } catch (Exception e) {

        }
        logMemoryEstimates(imageHeight, imageWidth, sized);
        return bitmap;
    }

    /**
     * Stores the file size and a 4-bytes-per-pixel memory estimate, both in MB. Returns width
     * first, then height. Requires a non-null cursor that has a SIZE column.
     */
    private int[] readImageSize(final Uri selectedImage) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Cursor cursor = context.getContentResolver().query(selectedImage, null, null, null, null);
        Objects.requireNonNull(cursor);
        cursor.moveToFirst();
        long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
        float fileSize = size / 1024f / 1024f; // bytes to MB
        cursor.close();

        try (InputStream input = context.getContentResolver().openInputStream(selectedImage)) {
            BitmapFactory.decodeStream(input, null, options);
        } catch (Exception e) {

        }
        int fileHeight = options.outHeight;
        int fileWidth = options.outWidth;
        // 4000x3000 gives 48,000,000 bytes, about 45.78 MB. Estimates of 0.1 MB or less store
        // nothing; -1 by -1 failure bounds give 4 bytes. logMemoryEstimates later overwrites the
        // memory-size key.
        float bitmapSize = ((fileHeight) * (fileWidth) * 4) / 1024f / 1024f; // to MB
        if (bitmapSize > 0.1f) {
            SharedPreferences imageFileSize = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = imageFileSize.edit();
            editor.putFloat("p-image_file_size", fileSize).apply();
            editor.putFloat("p-image_memory_size", bitmapSize).apply();
        }
        return new int[]{fileWidth, fileHeight};
    }

    /**
     * Stores the full-size estimate plus estimates at 1x, 2x, 4x and 8x the sample size, matching
     * sample modes 0 to 3. Integer arithmetic runs left to right until the float divisor, so each
     * division truncates: 4000x3000 at sample 2 is 2000 * 3000 / 2 * 4 = 12,000,000 bytes, about
     * 11.44 MB.
     */
    private void logMemoryEstimates(int imageWidth, int imageHeight, int sampleSize) {
        float maximumBitmapSize = imageWidth / sampleSize * imageHeight / sampleSize * 4 / 1024f / 1024f;
        int optimumSampleSize = sampleSize * 2;
        float optimumBitmapSize = imageWidth / optimumSampleSize * imageHeight / optimumSampleSize * 4 / 1024f / 1024f;
        int mediumSampleSize = sampleSize * 4;
        float mediumBitmapSize = imageWidth / mediumSampleSize * imageHeight / mediumSampleSize * 4 / 1024f / 1024f;
        int smallSampleSize = sampleSize * 8;
        float smallBitmapSize = imageWidth / smallSampleSize * imageHeight / smallSampleSize * 4 / 1024f / 1024f;
        float bitmapSize = ((imageWidth) * (imageHeight) * 4) / 1024f / 1024f;
        SharedPreferences imageMemorySize = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = imageMemorySize.edit();
        editor.putFloat("p-image_memory_size", bitmapSize).apply();
        editor.putFloat("p-image_maximum_size", maximumBitmapSize).apply();
        editor.putFloat("p-image_optimum_size", optimumBitmapSize).apply();
        editor.putFloat("p-image_medium_size", mediumBitmapSize).apply();
        editor.putFloat("p-image_small_size", smallBitmapSize).apply();
    }

}
