/*
 * Draws a tap marker over an image and reports, through the default EventBus, how far the tapped
 * point lies from each edge of the view and, when the tap falls on one of the supplied lines, that
 * line's length. A touch-down stores the position, hitTest picks the line under it and sets
 * lineLength and the paint colours, and recalculate converts pixels with the scales from setScales
 * into a Measurement posted as a TargetHolder. onDraw then paints the marker once. Units come
 * first from shared preferences and later from UnitSelectEvent, and the scales stay zero until
 * setScales runs.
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
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import velvitra.com.events.TargetHolder;
import velvitra.com.events.UnitSelectEvent;

public class LineView extends AppCompatImageView {

    private final Context context;
    private final Paint linePaint;
    private final Paint rulerPaint;
    /**
     * One Measurement object is filled and posted again for every result; a new one is not made
     * per touch.
     */
    private final Measurement measurementData;

    /**
     * Hit radius in pixels around a line: 28 density-independent pixels, e.g. 56 px at density 2.
     */
    private final float hitTolerance;
    private Boolean clearRequested = false;
    /**
     * Set on touch-down and cleared by the next onDraw, so the marker appears in only one draw
     * pass.
     */
    private boolean pressed = false;
    /**
     * True when the last hitTest found a line under the touch; onDraw then adds the outer ring.
     */
    private boolean onLine = false;
    private float touchX = 0f;
    private float touchY = 0f;
    private float viewHeight = 0f;
    private float viewWidth = 0f;
    /**
     * "lm" or "inCm" selects the branch of recalculate; any other value makes recalculate post
     * nothing.
     */
    private String lengthUnit;
    /**
     * "cm" or "in" chooses whether cmScale or inScale converts pixels.
     */
    private String canvasUnit;
    private int lineColor;
    private int rulerColor;
    private int lineWidth;
    /**
     * Set only by setScales; multiplying pixels by cmScale or inScale gives that unit, and
     * dividing pixels by lengthScale gives the "lm" measure.
     */
    private float cmScale;
    private float inScale;
    private float lengthScale;
    private List<PointPair> lines;
    private float yStart = 0f;
    private float yEnd = 0f;
    private float xStart = 0f;
    private float xEnd = 0f;
    /**
     * Pixel length of the line under the last touch, 0 when none was hit.
     */
    private double lineLength = 0;
    /**
     * lineLength in the active unit; stays 0 on a miss because recalculate writes it only for a
     * positive lineLength.
     */
    private double lengthValue = 0;

    public LineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Preferences are read before the paints are built because the paints take lineColor,
        // rulerColor and lineWidth from them.
        loadPreferences();

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(lineColor);
        linePaint.setStyle(Style.STROKE);
        linePaint.setStrokeJoin(Join.MITER);
        linePaint.setStrokeWidth(1f);
        measurementData = new Measurement();
        linePaint.setColor(lineColor);
        // FILL replaces the STROKE set above, so linePaint draws solid discs.
        linePaint.setStyle(Style.FILL);

        rulerPaint = new Paint();
        rulerPaint.setAntiAlias(true);
        rulerPaint.setColor(rulerColor);
        rulerPaint.setStyle(Style.STROKE);
        rulerPaint.setStrokeJoin(Join.MITER);
        // The ring's stroke is 40% of the dot radius, e.g. 6 px for a 15 px lineWidth.
        rulerPaint.setStrokeWidth((lineWidth * 0.4f));
        // Paired with unregister in onDetachedFromWindow; onEvent receives UnitSelectEvent posts.
        EventBus.getDefault().register(this);

        lines = new ArrayList<>();
        Resources resources = context.getResources();
        float density = resources.getDisplayMetrics().density;
        hitTolerance = 28 * density;
    }

    /**
     * Converts the stored touch position and lineLength into edge distances and a length, then
     * posts them. In "lm" the canvas scale cancels, so each value is pixels / lengthScale: touchY
     * 300 with lengthScale 50 gives yStart 6, and lineLength 400 gives 8. In "inCm" pixels are
     * multiplied: cmScale 0.02, touchY 300 and viewHeight 1000 give yStart 6 and yEnd 14.
     */
    private void recalculate() {
        switch (lengthUnit) {
            case "lm":
                if (lengthScale > 0) {
                    // A canvasUnit other than "cm" or "in" leaves the fields from the previous
                    // call and still posts them.
                    switch (canvasUnit) {
                        case "cm":
                            if (lineLength > 0) {
                                lengthValue = lineLength / lengthScale;
                            }
                            yStart = touchY * cmScale / (lengthScale * cmScale);
                            yEnd = (viewHeight - touchY) * cmScale / (lengthScale * cmScale);
                            xStart = touchX * cmScale / (lengthScale * cmScale);
                            xEnd = (viewWidth - touchX) * cmScale / (lengthScale * cmScale);
                            break;
                        case "in":
                            if (lineLength > 0) {
                                lengthValue = lineLength / lengthScale;
                            }
                            yStart = touchY * inScale / (lengthScale * inScale);
                            yEnd = (viewHeight - touchY) * inScale / (lengthScale * inScale);
                            xStart = touchX * inScale / (lengthScale * inScale);
                            xEnd = (viewWidth - touchX) * inScale / (lengthScale * inScale);
                            break;
                    }
                } else {
                    // No landmark yet: the tap is measured in the canvas unit instead.
                    lengthUnit = "inCm";
                    // lengthUnit stays "inCm" after this until onEvent switches it back, and the
                    // break below skips the outer post, so only the recursive call posts.
                    recalculate();
                    break;
                }
                postMeasurement((float) lengthValue, yStart, yEnd, xStart, xEnd);
                break;

            case "inCm":
                switch (canvasUnit) {
                    case "cm":
                        if (lineLength > 0) {
                            lengthValue = lineLength * cmScale;
                        }
                        yStart = touchY * cmScale;
                        yEnd = (viewHeight - touchY) * cmScale;
                        xStart = touchX * cmScale;
                        xEnd = (viewWidth - touchX) * cmScale;
                        break;
                    case "in":
                        if (lineLength > 0) {
                            lengthValue = lineLength * inScale;
                        }
                        yStart = touchY * inScale;
                        yEnd = (viewHeight - touchY) * inScale;
                        xStart = touchX * inScale;
                        xEnd = (viewWidth - touchX) * inScale;
                        break;
                }
                postMeasurement((float) lengthValue, yStart, yEnd, xStart, xEnd);
                break;
        }
    }

    /**
     * Compares the vertical distance from the point to the infinite line through first and second
     * with hitTolerance; the endpoints do not bound the test. For (0,0)-(100,50) the slope is 0.5,
     * so point (40,30) predicts y 20 and lies 10 px off, a hit.
     */
    private boolean isPointOnLine(PointF first, PointF second, PointF point) {

        float lineX1 = first.x;
        float lineY1 = first.y;
        float lineX2 = second.x;
        float lineY2 = second.y;

        // On near-vertical lines (x-span under the tolerance and not over the y-span) the slope grows
        // without bound, so horizontal distance is compared instead. This also covers equal x
        // values, which would otherwise divide by zero.
        if (Math.abs(lineX1 - lineX2) < hitTolerance && Math.abs(lineX1 - lineX2) <= Math.abs(lineY1 - lineY2)) {
            return Math.abs(point.x - lineX1) < hitTolerance;
        }

        double slope = (lineY2 - lineY1) / (lineX2 - lineX1);
        double yIntercept = lineY1 - slope * lineX1;
        double predictedY = slope * point.x + yIntercept;

        return Math.abs(point.y - predictedY) < hitTolerance;
    }

    /**
     * Scans lines in order and stops at the first that passes isPointOnLine; a miss on an earlier
     * line resets linePaint and onLine, and a later hit overwrites them.
     */
    private void hitTest(float x, float y) {

        for (int i = 0; i < lines.size(); i++) {
            PointPair line = lines.get(i);
            PointF point = new PointF(x, y);
            PointF start = line.getFirst();
            PointF end = line.getSecond();
            if (!isPointOnLine(start, end, point)) {
                linePaint.setColor(lineColor);
                onLine = false;
                continue;
            }
            // Full pixel length of the hit line, e.g. spans of 100 and 50 give about 111.8.
            lineLength = Math.hypot((end.x - start.x), (end.y - start.y));
            onLine = true;
            // A hit on the first line in the list swaps the two colours, so it is drawn
            // differently from a hit on any other line.
            if (i == 0) {
                linePaint.setColor(rulerColor);
                rulerPaint.setColor(lineColor);
            } else {
                linePaint.setColor(lineColor);
                rulerPaint.setColor(rulerColor);
            }
            break;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Only ACTION_DOWN is handled.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                touchX = event.getX();
                touchY = event.getY();
                pressed = true;
                // Zeroed before hitTest so a miss reports length 0, not the previous line's
                // length.
                lineLength = 0;
                lengthValue = 0;

                // Check whether the touch point lies on one of the lines
                hitTest(touchX, touchY);
                invalidate();
                // Runs after hitTest because it reads lineLength; invalidate only schedules
                // onDraw, which uses the colours hitTest chose.
                recalculate();
                break;
        }
        // Returning false on ACTION_DOWN makes Android send the rest of the gesture elsewhere, so
        // each touch is handled once, at its start.
        return false;
    }

    /**
     * Missing keys fall back to blue line, green ruler, width 5, "lm" and "in". The width is
     * scaled by the system display density: 5 at density 3 gives a 15 px dot radius.
     */
    private void loadPreferences() {
        SharedPreferences sp = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
        lineColor = sp.getInt("p-line_color", Color.BLUE);
        rulerColor = sp.getInt("p-ruler_color", Color.GREEN);
        int storedWidth = sp.getInt("p-line_width", 5);
        Resources resources = Resources.getSystem();
        float density = resources.getDisplayMetrics().density;
        lineWidth = (int) (storedWidth * density);
        lengthUnit = sp.getString("p-length_unit", "lm");
        canvasUnit = sp.getString("p-canvas_unit", "in");
    }

    private void postMeasurement(float length, float yStart, float yEnd, float xStart, float xEnd) {

        // Any lengthUnit other than "lm" reports canvasUnit as the unit name.
        String unit = lengthUnit.equals("lm") ? "lms" : canvasUnit;
        measurementData.unit = unit;
        measurementData.length = length;
        measurementData.bottom = yEnd;
        measurementData.top = yStart;
        measurementData.left = xStart;
        measurementData.right = xEnd;
        // The same measurementData instance is passed each time; the next call rewrites its
        // fields.
        EventBus.getDefault().post(new TargetHolder(measurementData));
    }

    /**
     * The clear happens in the next onDraw, which wipes the canvas and skips the marker.
     */
    public void requestClear() {
        clearRequested = true;
        invalidate();
    }

    /**
     * Replaces the canvas unit and all three scales and zeroes the length, so no length is shown
     * until a line is hit again. It does not recalculate.
     */
    public void setScales(String unit, float cmScale, float inScale, float lengthScale) {
        this.canvasUnit = unit;
        this.cmScale = cmScale;
        this.inScale = inScale;
        this.lengthScale = lengthScale;
        lineLength = 0;
        lengthValue = 0;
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
            // CLEAR mode wipes everything on the canvas, including the image super.onDraw just
            // drew.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            clearRequested = false;
            return;
        }

        if (pressed) {
            canvas.drawCircle(
                touchX, touchY, lineWidth, linePaint);
            // Cleared once drawn, so a later redraw without a new touch shows no marker.
            pressed = false;
            if (onLine) {
                canvas.drawCircle(
                    touchX, touchY, (lineWidth * 1.5f), rulerPaint);
            }
        }
    }

    /**
     * Applies units chosen elsewhere: "lm" is accepted only once lengthScale is positive, any
     * other length choice becomes "inCm", and a canvas unit other than "in" or "cm" keeps the
     * current one. The last touch is then measured again and reposted.
     */
    public void onEvent(UnitSelectEvent uc) {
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
        // Stored so recalculate can measure the bottom and right distances from the far edges.
        viewHeight = height;
        viewWidth = width;
    }

    /**
     * Keeps the caller's list itself; hitTest reads it on each touch-down.
     */
    public void setLines(ArrayList<PointPair> lines) {
        this.lines = lines;
    }
}
