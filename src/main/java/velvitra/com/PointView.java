/*
 * Marks a tapped point on an image and posts its distances to the four view edges through the
 * default EventBus. Touch-down stores the position and triggers recalculate, which scales pixels
 * with values from setScales and fills one reused Measurement sent in a TargetHolder; onDraw then
 * draws the dot once. Units start from shared preferences and change on UnitChangeEvent, which
 * also reposts the last point. No length field is written.
 */
package velvitra.com;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import de.greenrobot.event.EventBus;

import velvitra.com.events.TargetHolder;
import velvitra.com.events.UnitChangeEvent;

public class PointView extends AppCompatImageView {

    private final Context context;
    private final Paint paint;
    private final Measurement measurementData;
    private Boolean clearRequested = false;
    private boolean pressed = false;
    private float touchX = 0f;
    private float touchY = 0f;
    private float viewHeight = 0f;
    private float viewWidth = 0f;
    private String lengthUnit;
    private String canvasUnit;
    private int lineColor;
    private int lineWidth;
    private float cmScale;
    private float inScale;
    /**
     * Zero until setScales; while zero, "lm" is not used and recalculate falls back to "inCm".
     */
    private float lengthScale;
    private float yStart = 0f;
    private float yEnd = 0f;
    private float xStart = 0f;
    private float xEnd = 0f;


    public PointView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Read first because the paint colour and lineWidth come from preferences.
        loadPreferences();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(lineColor);
        paint.setStyle(Style.STROKE);
        paint.setStrokeJoin(Join.MITER);
        paint.setStrokeWidth(1f);
        measurementData = new Measurement();
        paint.setColor(lineColor);
        // FILL overrides the STROKE set above, so the marker is a solid disc.
        paint.setStyle(Style.FILL);
        // Paired with unregister in onDetachedFromWindow; onEvent receives UnitChangeEvent posts.
        EventBus.getDefault().register(this);
    }

    /**
     * yStart/yEnd are the distances to the top and bottom edges, and xStart/xEnd to the left and
     * right edges.
     */
    private void recalculate() {
        // With lengthScale 40 and touchX 200 in "lm", xStart is 5 for either canvas unit because
        // the scale cancels; in "inCm" with inScale 0.01, touchX 200 and viewWidth 600 give xStart
        // 2 and xEnd 4. An unknown lengthUnit posts nothing, and an unknown canvasUnit reposts the
        // old values.
        switch (lengthUnit) {
            case "lm":
                if (lengthScale > 0) {
                    switch (canvasUnit) {
                        case "cm":
                            yStart = touchY * cmScale / (lengthScale * cmScale);
                            yEnd = (viewHeight - touchY) * cmScale / (lengthScale * cmScale);
                            xStart = touchX * cmScale / (lengthScale * cmScale);
                            xEnd = (viewWidth - touchX) * cmScale / (lengthScale * cmScale);
                            break;
                        case "in":
                            yStart = touchY * inScale / (lengthScale * inScale);
                            yEnd = (viewHeight - touchY) * inScale / (lengthScale * inScale);
                            xStart = touchX * inScale / (lengthScale * inScale);
                            xEnd = (viewWidth - touchX) * inScale / (lengthScale * inScale);
                            break;
                    }
                } else {
                    // No landmark yet: the tap is measured in the canvas unit instead.
                    lengthUnit = "inCm";
                    // After the fallback lengthUnit remains "inCm", and the break skips the outer
                    // post, so one result is posted per call.
                    recalculate();
                    break;
                }
                postMeasurement( yStart, yEnd, xStart, xEnd);
                break;

            case "inCm":
                switch (canvasUnit) {
                    case "cm":
                        yStart = touchY * cmScale;
                        yEnd = (viewHeight - touchY) * cmScale;
                        xStart = touchX * cmScale;
                        xEnd = (viewWidth - touchX) * cmScale;
                        break;
                    case "in":
                        yStart = touchY * inScale;
                        yEnd = (viewHeight - touchY) * inScale;
                        xStart = touchX * inScale;
                        xEnd = (viewWidth - touchX) * inScale;
                        break;
                }
                postMeasurement(yStart, yEnd, xStart, xEnd);
                break;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Only touch-down is used.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchX = event.getX();
            touchY = event.getY();
            pressed = true;
            invalidate();
            recalculate();
        }
        // False makes Android stop sending this gesture's later events here.
        return false;
    }

    private void loadPreferences() {
        SharedPreferences sp = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
        // Defaults to the platform dark orange; width 5 at density 2 becomes a 10 px dot radius.
        lineColor = sp.getInt("p-line_color", context.getResources().getColor(android.R.color.holo_orange_dark));
        int storedWidth = sp.getInt("p-line_width", 5);
        Resources resources = Resources.getSystem();
        float density = resources.getDisplayMetrics().density;
        lineWidth = (int) (storedWidth * density);
        lengthUnit = sp.getString("p-length_unit", "lm");
        canvasUnit = sp.getString("p-canvas_unit", "in");
    }

    private void postMeasurement(float yStart, float yEnd, float xStart, float xEnd) {

        // The unit is named "lms" in "lm" mode and is the canvas unit otherwise.
        String unit = lengthUnit.equals("lm") ? "lms" : canvasUnit;
        measurementData.unit = unit;
        measurementData.bottom = yEnd;
        measurementData.top = yStart;
        measurementData.left = xStart;
        measurementData.right = xEnd;
        // Each post carries the same measurementData instance, rewritten by the next call.
        EventBus.getDefault().post(new TargetHolder(measurementData));
    }

    /**
     * Takes effect in the next onDraw, which wipes the canvas and skips the dot.
     */
    public void requestClear() {
        clearRequested = true;
        invalidate();
    }

    /**
     * Stores units and scales without recomputing; the next touch or UnitChangeEvent uses them.
     */
    public void setScales(String unit, float cmScale, float inScale, float lengthScale) {
        this.canvasUnit = unit;
        this.cmScale = cmScale;
        this.inScale = inScale;
        this.lengthScale = lengthScale;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (clearRequested) {
            // CLEAR erases the whole canvas, the image drawn by super.onDraw included.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            clearRequested = false;
            return;
        }

        if (pressed) {
            canvas.drawCircle(
                    touchX, touchY, lineWidth, paint);
            // Reset so a redraw without a new touch leaves the dot out.
            pressed = false;
        }
    }

    /**
     * Switches to "lm" only when lengthScale is positive, otherwise to "inCm"; a canvas unit other
     * than "in" or "cm" is ignored. The stored point is then measured again and posted.
     */
    public void onEvent(UnitChangeEvent uc) {
        String uLength = uc.getLengthUnit();
        String uCanvas = uc.getCanvasUnit();
        if (uLength.equals("lm") && lengthScale > 0f) {
            lengthUnit = "lm";
        } else {
            lengthUnit = "inCm";
        }
        if (uCanvas.equals("in")) {
            canvasUnit = "in";
        }
        if (uCanvas.equals("cm")) {
            canvasUnit = "cm";
        }
        recalculate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Needed for the bottom and right distances.
        viewHeight = height;
        viewWidth = width;
    }
}
