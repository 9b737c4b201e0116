/*
 * Checks two behaviours of TouchImageView on a plain 100 by 100 bitmap: a zoom and centre set
 * before the view is laid out must survive the first layout, and a touch listener set by the
 * caller must see every event of a drag while the view still pans. Each test builds its own view
 * with makeView and gives it a size with layout(); it never attaches the view to a window. Pans
 * are driven through the touch helper, which sends synthetic events along one horizontal line.
 */
package velvitra.com;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TouchImageViewTest {

    private static TouchImageView makeView() {
        // The view is built with a null attribute set, so it runs with no XML attributes.
        TouchImageView view = new TouchImageView(RuntimeEnvironment.getApplication(), null);
        view.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        return view;
    }

    @Test
    public void zoomSetBeforeLayoutIsReadBackAndShown() {
        TouchImageView view = makeView();
        // setZoom is called before layout, so the view has no size yet; the assertions check that
        // the request is kept until layout and then applied.
        view.setZoom(2f, 0.4f, 0.6f);
        // A 200 px square view holding the 100 px bitmap: at zoom 2 the bitmap is drawn 400 px
        // wide, as the second test's comment also uses.
        view.layout(0, 0, 200, 200);

        assertEquals(2f, view.getCurrentZoom(), 1e-4f);
        // The scroll position is the view centre as a fraction of the bitmap, so 0.4 and 0.6 come
        // back from the values given to setZoom.
        PointF center = view.getScrollPosition();
        assertEquals(0.4f, center.x, 1e-4f);
        assertEquals(0.6f, center.y, 1e-4f);
        // The view's centre shows bitmap pixel (40, 60).
        Matrix inverse = new Matrix();
        // Inverting the image matrix turns a view point into bitmap coordinates. At 4 screen px
        // per bitmap px with the centre at 0.4 and 0.6, the view centre (100, 100) maps to (0.4 ×
        // 100, 0.6 × 100) = (40, 60).
        view.getImageMatrix().invert(inverse);
        float[] point = {100f, 100f};
        inverse.mapPoints(point);
        assertEquals(40f, point[0], 0.01f);
        assertEquals(60f, point[1], 0.01f);
    }

    @Test
    public void callerListenerGetsEveryEventOfAPan() {
        TouchImageView view = makeView();
        view.layout(0, 0, 200, 200);
        view.setZoom(2f, 0.5f, 0.5f);
        List<Integer> actions = new ArrayList<>();
        // The listener returns true, so it reports each event as consumed; the assertions check
        // that the view still pans as well.
        view.setOnTouchListener((v, event) -> {
            actions.add(event.getActionMasked());
            return true;
        });

        long time = SystemClock.uptimeMillis();
        // One DOWN at x = 100, five MOVEs at x = 110 to 150 in 10 px steps, then UP at 150: 7
        // events in all, spaced 10 ms apart.
        touch(view, time, MotionEvent.ACTION_DOWN, 100f);
        for (int i = 1; i <= 5; i++) {
            touch(view, time + i * 10, MotionEvent.ACTION_MOVE, 100f + i * 10f);
        }
        touch(view, time + 60, MotionEvent.ACTION_UP, 150f);

        assertEquals(7, actions.size());
        assertEquals(MotionEvent.ACTION_DOWN, (int) actions.get(0));
        assertEquals(MotionEvent.ACTION_UP, (int) actions.get(6));
        // Dragging 50 px right over the 400 px wide image moves the centre 1/8 to the left.
        assertEquals(0.375f, view.getScrollPosition().x, 0.01f);
        assertEquals(2f, view.getCurrentZoom(), 1e-4f);
    }

    private static void touch(TouchImageView view, long time, int action, float x) {
        // Every event uses y = 100 and no meta state, so the drag is purely horizontal; the same
        // time is passed as down time and event time.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, 100f, 0);
        view.dispatchTouchEvent(event);
        // recycle returns the event to MotionEvent's pool once it has been dispatched; it must not
        // be used after this.
        event.recycle();
    }
}
