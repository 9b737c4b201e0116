/*
 * Two numbers are the source of truth: a zoom relative to the fit-to-view scale, and the view
 * centre as a fraction of the drawable. applyZoom rebuilds the image matrix from them whenever the
 * drawable, the size or the settings change. Pinch and drag gestures edit the shown matrix, turn
 * it back into zoom and centre, and then rebuild it, so edge clamping lives in one place. Nothing
 * is applied until there is a drawable with a size and a laid-out content area.
 */
package velvitra.com;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view with pinch zoom and pan, kept in the image matrix. At zoom 1 the drawable is fitted
 * to the view and centred. The zoom and the centre (the view's centre as a 0..1 fraction of the
 * drawable) are kept, so a zoom set before layout, a new drawable or a new view size show the same
 * part of the image.
 */
public class TouchImageView extends AppCompatImageView {

    /**
     * One instance is reused for every matrix build, and setImageMatrix gets this same object each
     * time.
     */
    private final Matrix zoomMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector panDetector;
    private View.OnTouchListener userTouchListener = null;
    private boolean zoomLocked = false;
    /**
     * This is a multiplier on fitScale, not an absolute scale. Only pinches clamp it to
     * minZoom..maxZoom; setZoom stores any value.
     */
    private float zoom = 1f;
    private float centerX = 0.5f;
    private float centerY = 0.5f;
    private float minZoom = 1f;
    private float maxZoom = 3f;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The clamp works against the live scale. For example, at zoom 2 with a detector
                // factor of 2 and maxZoom 3, newZoom is 3 and the applied factor is 1.5.
                float newZoom = Math.max(minZoom, Math.min(maxZoom, getCurrentZoom() * detector.getScaleFactor()));
                float factor = newZoom / getCurrentZoom();
                moveImage(factor, detector.getFocusX(), detector.getFocusY(), 0f, 0f);
                return true;
            }
        });
        panDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent first, MotionEvent current, float distanceX, float distanceY) {
                // The detector's distances are the previous finger position minus the current one,
                // so they are negated to move the image with the finger.
                moveImage(1f, 0f, 0f, -distanceX, -distanceY);
                return true;
            }
        });
        // The handler is registered through super so the public override, which only stores the
        // caller's listener, cannot replace it.
        super.setOnTouchListener(this::onViewTouch);
    }

    /**
     * The caller's listener gets every event after the view's own zoom and pan, whatever it
     * returns.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        userTouchListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Also runs from the super constructor, before the fields are set.
        if (scaleDetector != null) {
            applyZoom();
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        applyZoom();
    }

    /**
     * zoom 1 = fitted; focusX, focusY = the point of the drawable (0..1) to show at the view's
     * centre, as far as the image edges allow.
     */
    public void setZoom(float scale, float focusX, float focusY) {
        zoom = scale;
        centerX = focusX;
        centerY = focusY;
        // Before layout or without a drawable this only stores the values; onSizeChanged or
        // setImageDrawable applies them later.
        applyZoom();
    }

    public void setZoom(float scale) {
        setZoom(scale, 0.5f, 0.5f);
    }

    public void setMinZoom(float min) {
        // Takes effect on the next pinch; the current zoom is not checked against it.
        minZoom = min;
    }

    public void setMaxZoom(float max) {
        maxZoom = max;
    }

    public void lockZoom() {
        // While locked, onViewTouch skips both detectors but still passes every event on to the
        // caller's listener.
        zoomLocked = true;
    }

    public void unlockZoom() {
        zoomLocked = false;
    }

    /**
     * Fits the image to the view's current size again, keeping the zoom and centre last set.
     */
    public void refresh() {
        applyZoom();
    }

    public float getCurrentZoom() {
        if (!isReady()) {
            return zoom;
        }
        float[] values = new float[9];
        getImageMatrix().getValues(values);
        // The matrix holds only a uniform scale plus a translation, so MSCALE_X divided by the fit
        // scale gives back the zoom.
        return values[Matrix.MSCALE_X] / fitScale();
    }

    /**
     * The view's centre in drawable coordinates as 0..1 fractions; null without a drawable.
     */
    public PointF getScrollPosition() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return null;
        }
        if (!isReady()) {
            return new PointF(centerX, centerY);
        }
        float[] values = new float[9];
        getImageMatrix().getValues(values);
        float scale = values[Matrix.MSCALE_X];
        // This inverts offset: the content midpoint minus the translation, divided by the shown
        // size. For example, a view 100 wide with translation -50 and shown width 200 gives 0.5.
        return new PointF((contentWidth() / 2f - values[Matrix.MTRANS_X]) / (drawable.getIntrinsicWidth() * scale),
                (contentHeight() / 2f - values[Matrix.MTRANS_Y]) / (drawable.getIntrinsicHeight() * scale));
    }

    private boolean onViewTouch(View view, MotionEvent event) {
        if (!zoomLocked && isReady()) {
            scaleDetector.onTouchEvent(event);
            panDetector.onTouchEvent(event);
        }
        if (userTouchListener != null) {
            userTouchListener.onTouch(view, event);
        }
        // Always true, so the view consumes every touch, even while zoom is locked.
        return true;
    }

    /**
     * Scales the shown image about a view point and moves it, then keeps the result inside the
     * image edges.
     */
    private void moveImage(float factor, float focusX, float focusY, float dx, float dy) {
        // Starting from the shown matrix rather than from zoom and centre keeps the gesture
        // relative to what is on screen after earlier clamping.
        zoomMatrix.set(getImageMatrix());
        zoomMatrix.postScale(factor, factor, focusX, focusY);
        zoomMatrix.postTranslate(dx, dy);
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        float scale = values[Matrix.MSCALE_X];
        Drawable drawable = getDrawable();
        // This is reached only through onViewTouch, which checks isReady first, so the drawable
        // exists and both divisors are nonzero.
        zoom = scale / fitScale();
        centerX = (contentWidth() / 2f - values[Matrix.MTRANS_X]) / (drawable.getIntrinsicWidth() * scale);
        centerY = (contentHeight() / 2f - values[Matrix.MTRANS_Y]) / (drawable.getIntrinsicHeight() * scale);
        // Rebuilding from the new zoom and centre is what stops a drag from pulling an image edge
        // into the view.
        applyZoom();
    }

    /**
     * Builds the image matrix from the zoom and centre; waits for a drawable and a size.
     */
    private void applyZoom() {
        if (!isReady()) {
            return;
        }
        Drawable drawable = getDrawable();
        float scale = fitScale() * zoom;
        float dx = offset(contentWidth(), drawable.getIntrinsicWidth() * scale, centerX);
        float dy = offset(contentHeight(), drawable.getIntrinsicHeight() * scale, centerY);
        zoomMatrix.setScale(scale, scale);
        zoomMatrix.postTranslate(dx, dy);
        setImageMatrix(zoomMatrix);
        invalidate();
    }

    /**
     * An image smaller than the view is centred; a larger one puts center at the view's middle
     * without leaving a gap at either edge.
     */
    private static float offset(int viewSize, float shownSize, float center) {
        if (shownSize <= viewSize) {
            // For example, a view of 100 and a shown size of 60 leave 20 on each side, whatever
            // the centre.
            return (viewSize - shownSize) / 2f;
        }
        float offset = viewSize / 2f - center * shownSize;
        // For example, with a view of 100 and a shown size of 200, centre 0.5 gives -50. Centre
        // 0.1 would give 30 and is clamped to 0, keeping the left edge at the view edge.
        return Math.max(viewSize - shownSize, Math.min(0f, offset));
    }

    private float fitScale() {
        Drawable drawable = getDrawable();
        // The smaller ratio fits the whole drawable. For example, content 400x300 and drawable
        // 800x400 give min(0.5, 0.75) = 0.5.
        return Math.min((float) contentWidth() / drawable.getIntrinsicWidth(),
                (float) contentHeight() / drawable.getIntrinsicHeight());
    }

    private boolean isReady() {
        Drawable drawable = getDrawable();
        // Guards every division by the drawable size and by fitScale, which would be zero for an
        // empty content area.
        return drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && contentWidth() > 0 && contentHeight() > 0;
    }

    private int contentWidth() {
        // Padding is excluded, so zoom and centre are measured against the area inside it.
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int contentHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }
}
