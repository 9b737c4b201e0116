/*
 * Draws an evenly spaced grid of lines over the image this view shows. Line counts, colors, widths
 * and alpha are read from shared preferences at construction. Each GridSettingsEvent received over
 * the event bus replaces all of them. onSizeChanged supplies the dimensions that onDraw divides
 * into bands. No grid lines are drawn until setGridVisible(true) is called.
 */
package velvitra.com;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import de.greenrobot.event.EventBus;

import velvitra.com.events.GridSettingsEvent;

public class GridView extends AppCompatImageView {
    private final Paint majorPaint, minorPaint;
    private int majorWidth, minorWidth, minorColor, majorColor;
    private final Context context;
    private Boolean gridVisible = false;
    private float viewHeight = 0, viewWidth = 0;
    /**
     * rows and cols count bands, not lines. There is one fewer major line than bands, and one
     * minor line per band.
     */
    private int rows = 3, cols = 3, gridAlpha;
    boolean showMinorLines = true;

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        majorColor = Color.BLUE;

        loadPreferences();

        majorPaint = new Paint();
        majorPaint.setColor(majorColor);
        majorPaint.setStrokeWidth(majorWidth);
        // Alpha is applied after setColor because setColor replaces all four ARGB channels and
        // would undo an earlier setAlpha.
        majorPaint.setAlpha(gridAlpha);

        minorPaint = new Paint();
        minorPaint.setColor(minorColor);
        minorPaint.setStrokeWidth(minorWidth);
        minorPaint.setAlpha(gridAlpha);

        EventBus.getDefault().register(this);
    }
    // Restore preferences
    private void loadPreferences() {
        SharedPreferences settings = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
        rows = settings.getInt("p-grid-rows", 3);
        cols = settings.getInt("p-grid-cols", 3);
        majorColor = settings.getInt("p-grid-major-line-color", Color.BLUE);
        majorWidth = settings.getInt("p-grid-major-line-width", 5);
        minorColor = settings.getInt("p-grid-minor-line-color", Color.RED);
        minorWidth = settings.getInt("p-grid-minor-line-width", 5);
        showMinorLines = settings.getBoolean("p-grid-show-minor", false);
        gridAlpha = settings.getInt("p-grid-alpha", 128);

        // Preference widths are in dp and the int cast truncates, so 5 dp at density 1.5 becomes 7
        // px.
        majorWidth = (int)(Resources.getSystem().getDisplayMetrics().density * majorWidth);
        minorWidth = (int)(Resources.getSystem().getDisplayMetrics().density * minorWidth);
    }

    public void setGridVisible(boolean visible) {
        this.gridVisible = visible;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    /**
     * @param canvas Draws a grid over the view
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // The superclass content is drawn first, so the grid lands on top of it.
        super.onDraw(canvas);
        if (gridVisible) {
            // Minor lines fall midway through each band. With height 900 and 3 rows they sit at
            // 150, 450 and 750.
            if (showMinorLines) {
                for (int x = 0; x < rows; ++x) {
                    canvas.drawLine(0, viewHeight / rows * (x + 1) - viewHeight / (rows * 2), viewWidth, viewHeight / rows * (x + 1) - viewHeight / (rows * 2), minorPaint);
                }
                for (int x = 0; x < cols; ++x) {
                    canvas.drawLine(viewWidth / cols * (x + 1) - viewWidth / (cols * 2), 0, viewWidth / cols * (x + 1) - viewWidth / (cols * 2), viewHeight, minorPaint);
                }
            }
            // Major lines mark only interior boundaries. The same 900-high, 3-row view gets lines
            // at 300 and 600 and none along the edges. With one row or fewer this loop draws
            // nothing.
            for (int h = 0; h < rows - 1; ++h) {
                int row = h + 1;
                canvas.drawLine(0, viewHeight / rows * row, viewWidth, viewHeight / rows * row, majorPaint);
            }
            for (int v = 0; v < cols - 1; ++v) {
                int col = v + 1;
                canvas.drawLine(viewWidth / cols * col, 0, viewWidth / cols * col, viewHeight, majorPaint);
            }
        }
    }


    /**
     * Replaces every grid setting from the event and repaints. Widths get the same dp-to-pixel
     * step as loadPreferences, and nothing is written back to preferences.
     */
    public void onEvent(GridSettingsEvent event) {
        rows = event.getRows();
        cols = event.getCols();
        gridAlpha = event.getAlpha();
        majorWidth = event.getMajorLineWidth();
        majorWidth = (int)(Resources.getSystem().getDisplayMetrics().density * majorWidth);
        majorColor = event.getMajorLineColor();
        majorPaint.setStrokeWidth(majorWidth);
        majorPaint.setColor(majorColor);
        majorPaint.setAlpha(gridAlpha);
        minorWidth = event.getMinorLineWidth();
        minorWidth = (int)(Resources.getSystem().getDisplayMetrics().density * minorWidth);
        minorColor = event.getMinorLineColor();
        minorPaint.setStrokeWidth(minorWidth);
        minorPaint.setColor(minorColor);
        minorPaint.setAlpha(gridAlpha);
        showMinorLines = event.isShowMinor();

        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        // Until the first size change both dimensions are 0, so every line collapses onto the
        // top-left corner.
        viewHeight = height;
        viewWidth = width;

    }

}
