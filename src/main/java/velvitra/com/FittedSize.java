/*
 * Computes the largest box of a given width/height ratio that fits the display area left under a
 * header. screenSize orients the display metrics to the requested orientation, fit makes the box
 * touch either the area's height or its width, and the constructor runs both once.
 * FittedSizeWithMargins reuses the two static helpers.
 */
package velvitra.com;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * The largest box of the given aspect ratio (width / height) that fits the screen below a header,
 * for the given orientation. getSize gives {width, height, width, height} in px: the fitted image
 * size, then the view's layout size, which is the same box.
 */
public class FittedSize {
    private final int[] size;

    public FittedSize(float headerHeight, float aspectRatio, int orientation, Context context) {
        int[] screen = screenSize(orientation, context);
        size = fit(screen[0], screen[1] - headerHeight, aspectRatio);
    }

    public int[] getSize() {
        return size;
    }

    /**
     * The app's display size, width and height swapped when they do not match the orientation.
     */
    static int[] screenSize(int orientation, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Swaps when the requested orientation and the metrics disagree: 1080×1920 metrics with
        // landscape requested give {1920, 1080}.
        if ((orientation == Configuration.ORIENTATION_LANDSCAPE) != (width > height)) {
            return new int[]{height, width};
        }
        return new int[]{width, height};
    }

    static int[] fit(float areaWidth, float areaHeight, float aspectRatio) {
        int width, height;
        // An area wider than the ratio is limited by its height. Area 1920×980 with ratio 1.5
        // gives height 980 and width 1470; a narrower area is limited by its width. The int casts
        // truncate.
        if (areaWidth / areaHeight > aspectRatio) {
            height = (int) areaHeight;
            width = (int) (areaHeight * aspectRatio);
        } else {
            width = (int) areaWidth;
            height = (int) (areaWidth / aspectRatio);
        }
        return new int[]{width, height, width, height};
    }
}
