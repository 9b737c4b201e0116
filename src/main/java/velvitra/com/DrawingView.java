package velvitra.com;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import velvitra.com.events.FloatHolder;
import velvitra.com.events.MeasureEvent;
import velvitra.com.events.SettingsChangedEvent;

public class DrawingView extends AppCompatImageView
{
    /*
    DrawingView
        One-finger drawing surface. A landmark line is drawn first, then measure lines;
        each line gets tick marks and is drawn onto the top Bitmap. Drawn segments are
        kept so they can be restored later.
    */
    // Instance data
    private final Context context;
    private final float[] downPoint = {0, 0};
    private final float[] movePoint = {0, 0};

    // Options
    private int     lineColor,
                    lineWidth,
                    rulerColor,
                    subdivisions;

    // Bitmap and drawing data
    private Canvas canvas;
    private Bitmap topImage;
    private Paint linePaint,
                  bitmapPaint,
                  landmarkTickPaint,
                  measureTickPaint,
                  accentPaint;
    private Path strokePath;
    private PathMeasure pathMeasure;
    private PointF startPoint,
                   endPoint;
    private List<PointPair> segments;
    private RectF clipBounds;

    private boolean drawEnabled,
                    measureReady,
                    pendingRestore;
    private int     landmarkCount,
                    lastTickIndex;

    private float   lastX,
                    lastY,
                    landmarkLength,
                    landmarkSpacing;

    private String drawMode;

    public DrawingView(Context _context, AttributeSet attributes)
    {
        super(_context, attributes);
        context = _context;

        // Drawing stays off until setDrawMode picks landmark or measure, so touch handling never
        // reads drawMode before it is set.
        drawEnabled = false;
        measureReady = false;
        // Starts at 1 so the modulo in drawTicks has a non-zero divisor before any landmark sets
        // it.
        lastTickIndex = 1;

        loadPreferences();

        // Paint and geo data
        initPaints();

        // Setup the event bus for data flow into and out of this view
        EventBus.getDefault().register(this);

        landmarkCount = 0;
        segments = new ArrayList<>();
    }

    private void drawLandmark(float[] start, float[] end, String op) {
        strokePath.reset();
        strokePath.moveTo(start[0], start[1]);
        strokePath.lineTo(end[0], end[1]);

        pathMeasure.setPath(strokePath, false);
        landmarkLength = pathMeasure.getLength();

        // Lines no longer than twice the stroke width are ignored, so a tap never becomes a
        // landmark.
        if (landmarkLength > lineWidth * 2) {
            canvas.drawPath(strokePath, linePaint);

            if (op.equals("restore")) {
                // Report the restored landmark length
                EventBus.getDefault().post(new FloatHolder(landmarkLength));
                // Queue a redraw
                invalidate();
            }

            measureReady = true;
            // Only the first landmark drawn by touch is recorded and reported. Restored landmarks
            // are not added to segments again, but they still count.
            if (landmarkCount == 0 && op.equals("draw")) {
                startPoint.x = start[0];
                startPoint.y = start[1];

                endPoint.x = end[0];
                endPoint.y = end[1];

                EventBus.getDefault().post(new MeasureEvent("landmark", startPoint, endPoint, landmarkLength));

                PointPair newSegment = new PointPair(startPoint, endPoint);
                segments.add(newSegment);
            }
            landmarkCount++;
            drawTicks(start, end, strokePath, landmarkLength, "landmark");
        }
    }

    private void drawMeasure(float[] start, float[] end, String op) {
        strokePath.reset();
        strokePath.moveTo(start[0], start[1]);
        strokePath.lineTo(end[0], end[1]);

        pathMeasure.setPath(strokePath, false);
        float measurementLength = pathMeasure.getLength();

        if (measurementLength >  lineWidth * 2) {
            canvas.drawPath(strokePath, linePaint);

            // Measure lines are recorded only while exactly one landmark exists.
            if (landmarkCount == 1 && op.equals("draw")) {
                PointF measureStart = new PointF(start[0], start[1]);
                PointF measureEnd = new PointF(end[0], end[1]);
                // Report the measured line
                EventBus.getDefault().post(new MeasureEvent("measure", measureStart, measureEnd, measurementLength));

                PointPair newSegment = new PointPair(measureStart, measureEnd);
                segments.add(newSegment);
            }

            drawTicks(start, end, strokePath, measurementLength, "measure");
            if (op.equals("restore")) invalidate();
        }
    }

    private void loadPreferences() {
        // Restore preferences
        SharedPreferences settings = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
        lineColor = settings.getInt("p-line_color", context.getResources().getColor(android.R.color.holo_orange_dark));
        lineWidth = settings.getInt("p-line_width", 5);
        rulerColor = settings.getInt("p-ruler_color", context.getResources().getColor(android.R.color.holo_purple));
        subdivisions = settings.getInt("p-subdivisions", 0);

        // Stored widths are in dp and become pixels here. For example, 5 dp at density 2 gives 10
        // px.
        lineWidth = (int)(Resources.getSystem().getDisplayMetrics().density * lineWidth);
    }

    private void initPaints() {
        strokePath = new Path();
        linePaint = new Paint();
        landmarkTickPaint = new Paint();
        measureTickPaint = new Paint();
        accentPaint = new Paint();
        startPoint = new PointF(0.0f, 0.0f);
        endPoint = new PointF(0.0f, 0.0f);

        linePaint.setColor(0xFF660000);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(10f);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);

        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        pathMeasure = new PathMeasure(strokePath, false);
    }

    private void drawTicks(float[] start, float[] end, Path path, float pathMeasurement, String type) {

        float tickX = start[0];
        float tickY = start[1];

        // Number of ticks, scaled by the line's length relative to the landmark
        float tickCount = pathMeasurement / landmarkLength * subdivisions;
        // Distance between ticks along the line
        float dx = pathMeasurement / tickCount;

        // The landmark gets an extra tick at its end
        if (type.equals("landmark")) {
            dx = pathMeasurement / tickCount;
            tickCount += 1.0f;
        }

        // Line direction
        float px = end[0] - start[0];
        float py = end[1] - start[1];


        // Scale the direction down to the tick length
        px = px / (8.0f * tickCount);
        py = py / (8.0f * tickCount);

        // Remember the landmark's tick length
        if (type.equals("landmark"))
        {
            // Despite its name, this stores the landmark's tick half-length. It is used only to
            // cap measure ticks.
            landmarkSpacing = (float) Math.sqrt((px * px + py * py));
        }

        // Shorten measure ticks to the landmark's tick length
        if (type.equals("measure") && ((float) Math.sqrt(px * px + py * py) - landmarkSpacing > 0))
        {
            // Create a helper segment to measure the offset and modify px, py
            Path tempPath = new Path();
            tempPath.moveTo(0.0f, 0.0f);
            tempPath.lineTo(px, py);

            PathMeasure helperMeasure = new PathMeasure();
            helperMeasure.setPath(tempPath, false);

            float[] helperPointVector = {0.0f, 0.0f};
            float[] helperStartTangent = {0.0f, 0.0f};
            // Taking the position at landmarkSpacing along a segment from the origin gives a
            // vector with the same direction, shortened to the landmark's tick length.
            helperMeasure.getPosTan(landmarkSpacing, helperPointVector, helperStartTangent);

            px = helperPointVector[0];
            py = helperPointVector[1];
        }

        // tickCount is a float, so a fraction rounds up. For example, 4.5 runs j from 0 to 4.
        for (int j = 0; j < tickCount; j += 1) {
            // For a landmark, dx was computed before the extra tick was added. The step is
            // therefore 1/(tickCount-1), and the last tick lands exactly on the end point.
            float ratio = dx / pathMeasurement;
            float p = j * ratio;
            tickX = p * end[0] + (1 - p) * start[0];
            tickY = p * end[1] + (1 - p) * start[1];

            // Tick lines
            path.moveTo(tickX, tickY);

            if (type.equals("landmark")) {
                landmarkTickPaint.setColor(rulerColor);
                accentPaint.setColor(lineColor);
            }
            else
            {
                measureTickPaint.setColor(lineColor);
                accentPaint.setColor(rulerColor);
            }

            boolean startTick = (j == 0);
            // lastTickIndex keeps the landmark's last tick index. Measure ticks at multiples of it
            // get the long marks, one per landmark length. A landmark without subdivisions ends at
            // index 0, which leaves the earlier non-zero divisor in place.
            boolean endTick = (j == tickCount - 1) && type.equals("landmark");
            if (endTick && j > 0) lastTickIndex = j;
            boolean divisionTick = (type.equals("measure") && j % lastTickIndex == 0);

            // Draw the tick
            if (startTick) canvas.drawCircle(tickX, tickY, 0.5f * lineWidth, accentPaint);
            else if (endTick) {
                // (py, -px) and (-py, px) are the direction rotated by 90 degrees, so ticks stand
                // across the line on both sides. End and division ticks are twice as long.
                canvas.drawLine(tickX, tickY, tickX + 2 * py, tickY - 2 * px, landmarkTickPaint);
                canvas.drawLine(tickX, tickY, tickX - 2 * py, tickY + 2 * px, landmarkTickPaint);
            }
            else if (divisionTick) {
                canvas.drawLine(tickX, tickY, tickX + 2 * py, tickY - 2 * px, measureTickPaint);
                canvas.drawLine(tickX, tickY, tickX - 2 * py, tickY + 2 * px, measureTickPaint);
            }
            else if (type.equals("landmark")) {
                canvas.drawLine(tickX, tickY, tickX + py, tickY - px, landmarkTickPaint);
                canvas.drawLine(tickX, tickY, tickX - py, tickY + px, landmarkTickPaint);
            }
            else {
                canvas.drawLine(tickX, tickY, tickX + py, tickY - px, measureTickPaint);
                canvas.drawLine(tickX, tickY, tickX - py, tickY + px, measureTickPaint);
            }
        }
    }

    /**
     * Extends the stroke with a quadratic curve towards the midpoint of the last and new point.
     * Bezier formula: (1.−t)^2​P0​ + 2(1−t)tP1​ + t^2​P2​, where t ∈[0,1]
     */
    private void extendStroke(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);

        // Moves under 4 px on both axes are skipped. lastX and lastY stay put, so small moves add
        // up until one passes the threshold.
        if (dx >= 4 || dy >= 4) {
            strokePath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
        }
    }

    private void startStroke(float x, float y) {
        strokePath.reset();
        strokePath.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    private void finishStroke() {
        // Each curve stops at a midpoint, so this closes the stroke at the last accepted touch
        // point.
        strokePath.lineTo(lastX, lastY);
        movePoint[0] = lastX;
        movePoint[1] = lastY;

        // A new landmark is taken only when none exists and no restore is pending.
        if (drawMode.equals("landmark") && landmarkCount < 1 && !pendingRestore) {
            drawLandmark(downPoint, movePoint, "draw");

            // Passing the incremented count switches to measure mode. If the line was too short,
            // the count stays 0 and landmark mode remains.
            setLandmarkCount(landmarkCount);
            setLandmarkLength(landmarkLength);
        }
        else if (drawMode.equals("measure") && measureReady) {
            drawMeasure(downPoint, movePoint, "draw");
        }
        if (!drawMode.equals("length")) {
            strokePath.reset();
        }
    }

    public void setClipBounds(RectF rectF) {
        this.clipBounds = rectF;
    }

    /**
     * The list is copied, so later lines are appended to this view's copy only. It is replayed on
     * the next onDraw.
     */
    public void setSegments(List<PointPair> savedSegments) {
        segments = new ArrayList<>(savedSegments);
        pendingRestore = true;
    }

    public int getLandmarkCount() {
        return landmarkCount;
    }

    public float getLandmarkLength() {
        return landmarkLength;
    }

    public Bitmap getTopImage() {
        return this.topImage;
    }

    /**
     * Unregisters from the event bus and drops the drawing canvas
     */
    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        // After this, setTopImage must be called again before anything is drawn to the bitmap.
        canvas = null;
        super.onDetachedFromWindow();
    }
    @Override
    protected void onDraw(Canvas c) {

        if (drawEnabled && (drawMode.equals("landmark") || drawMode.equals("measure"))) {
            if (topImage != null && !topImage.isRecycled())
            {
                c.drawBitmap(topImage, 0, 0, bitmapPaint);

                // The live stroke is shown only while it can still become a landmark or a measure
                // line.
                if ((drawMode.equals("landmark") && landmarkCount < 1) || (drawMode.equals("measure") && measureReady)) {
                    c.drawPath(strokePath, linePaint);
                }
            }
        }

        if (pendingRestore)
        {
            // This runs one pass more than there are segments. The extra pass is the trailing
            // else, which ends the restore, also for an empty list.
            for (int j = 0; j <= segments.size(); ++j) {
                if (j < segments.size()) {
                    PointPair segmentPair = segments.get(j);
                    PointF tail = segmentPair.getFirst();
                    PointF head = segmentPair.getSecond();

                    float startX = tail.x;
                    float startY = tail.y;
                    float endX = head.x;
                    float endY = head.y;

                    float[] start = {startX, startY};
                    float[] end = {endX, endY};

                    // The first entry is always replayed as the landmark and the rest as measure
                    // lines, matching the order in which they were added.
                    if (j == 0) {
                        setDrawMode("landmark");
                        // The replayed landmark is counted afresh, not on top of a kept count.
                        landmarkCount = 0;
                        drawLandmark(start, end, "restore");

                        // The landmark count is now 1, so this switches to measure mode before the
                        // remaining entries are replayed.
                        setLandmarkCount(landmarkCount);
                        setLandmarkLength(landmarkLength);
                    }
                    else {
                        setDrawMode("measure");
                        drawMeasure(start, end,"restore");
                    }
                    if (j == segments.size() - 1) {
                        pendingRestore = false;
                    }
                }
                else {
                    // Finish with a zero-length measure line
                    setDrawMode("measure");
                    // This leaves strokePath holding only an off-screen zero-length line. Because
                    // it is below the length threshold, nothing is drawn to the bitmap.
                    float[] nuke = {-16, -16};
                    drawMeasure(nuke, nuke,"restore");
                    pendingRestore = false;
                }

            }
        }

    }

    public void onEvent(SettingsChangedEvent event) {
        loadPreferences();
        // Reapplying the current mode copies the new color and width into the paints. Before any
        // mode is chosen there is nothing to reapply.
        if (drawMode != null) setDrawMode(drawMode);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        float newX = event.getX();
        float newY = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (drawEnabled && clipBounds != null) {
                    // Returning false lets touches inside clipBounds go to the views below.
                    if (clipBounds.contains(newX, newY)) return false;
                }
                if (drawEnabled) {
                    downPoint[0] = newX;
                    downPoint[1] = newY;
                    startStroke(newX, newY);
                    if (!drawMode.equals("length")) invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (drawEnabled && !drawMode.equals("length")) {
                    extendStroke(newX, newY);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (drawEnabled && !drawMode.equals("length")) {
                    finishStroke();
                    invalidate();
                }
                break;
            default:
                break;
        }
        // Other gestures are always consumed, even with drawing off.
        return true;
    }

    public void setDrawMode(String mode) {
        drawMode = mode;
        switch (mode) {
            case "landmark": {
                linePaint.setColor(lineColor);
                linePaint.setStrokeWidth(lineWidth);
                accentPaint.setStrokeWidth(lineWidth * 1.25f);
                landmarkTickPaint.setStrokeWidth(lineWidth * 0.5f);

                drawEnabled = true;
                break;
            }
            case "measure": {
                linePaint.setColor(rulerColor);
                linePaint.setStrokeWidth(lineWidth);
                measureTickPaint.setStrokeWidth(lineWidth * 0.5f);

                drawEnabled = true;
                break;
            }
            // Erase resets the counters only. The bitmap and the segments list are left as they
            // are.
            case "erase":
                measureReady = false;
                drawEnabled = false;
                landmarkCount = 0;
                break;
            default:
                break;
        }
    }

    public void setLandmarkCount(int count) {
        landmarkCount = count;
        if (count > 0) {
            measureReady = true;
            setDrawMode("measure");
        }

    }

    public void setLandmarkLength(float length) {

        landmarkLength = length;
    }

    public void setTopImage(Bitmap image) {
        topImage = image;
        // Lines and ticks are drawn onto this bitmap. Canvas requires it to be mutable.
        canvas = new Canvas(topImage);
    }

}
