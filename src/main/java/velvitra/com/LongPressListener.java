/*
 * Handles a long press by finding which bitmap pixel is under the finger. The touch point is
 * mapped back through the inverse of the view's image matrix into bitmap coordinates and checked
 * against the bitmap bounds. The pixel's colour, the pixel, and the view's current zoom and scroll
 * centre then go to the PickListener in one PickResult.
 */
package velvitra.com;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture listener that turns a long press on the image view into a pick: the touch is mapped
 * through the inverted image matrix to a bitmap pixel, and that pixel's colour, its coordinates
 * and the view's zoom and scroll position go to the PickListener. A press outside the bitmap picks
 * nothing.
 */
public class LongPressListener extends GestureDetector.SimpleOnGestureListener {

    private final TouchImageView view;
    private final PickListener listener;

    /**
     * viewType (0 unlocked, 1 locked) is the caller's; the PickListener decides by it which
     * parts of the result it takes.
     */
    public LongPressListener(TouchImageView view, PickListener listener, int viewType) {
        this.view = view;
        this.listener = listener;
    }

    @Override
    public void onLongPress(MotionEvent event) {
        Drawable drawable = view.getDrawable();
        // Only bitmap drawables can be sampled; any other drawable, or none, ends the press
        // without a pick.
        if (!(drawable instanceof BitmapDrawable)) {
            return;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        if (bitmap == null) {
            return;
        }
        Matrix inverse = new Matrix();
        // The image matrix takes bitmap coordinates to view coordinates, so its inverse takes the
        // touch back to bitmap pixels at any zoom or pan.
        view.getImageMatrix().invert(inverse);
        float[] touchPoint = new float[]{event.getX(), event.getY()};
        inverse.mapPoints(touchPoint);
        int x = (int) touchPoint[0];
        int y = (int) touchPoint[1];
        // Negatives are tested on the floats because the int cast truncates toward zero: -0.5
        // would become 0 and pass the test.
        if (touchPoint[0] < 0 || touchPoint[1] < 0 || x >= bitmap.getWidth() || y >= bitmap.getHeight()) {
            return;
        }
        // Zoom and centre are read at the moment of the press, so the result records where the
        // view was when the pixel was picked.
        ZoomState zoomState = new ZoomState();
        zoomState.setZoom(view.getCurrentZoom());
        zoomState.setCenter(view.getScrollPosition());
        listener.onPick(new PickResult(bitmap.getPixel(x, y), zoomState, new Point(x, y)));
    }
}
