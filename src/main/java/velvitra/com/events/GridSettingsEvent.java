/*
 * Immutable value passed when grid settings change: row and column counts, an alpha, widths and
 * colours for major and minor lines, and whether minor lines are shown. Every value is set once by
 * the constructor and returned unchanged by its getter; nothing is range-checked, so zero counts
 * or negative widths pass through as given.
 */
package velvitra.com.events;

public class GridSettingsEvent {
    private final int rows;
    private final int cols;
    private final int alpha;
    private final int majorLineWidth;
    private final int majorLineColor;
    private final int minorLineWidth;
    private final int minorLineColor;
    private final boolean showMinor;

    /**
     * Line widths are in dp.
     */
    public GridSettingsEvent(int rows, int cols, int alpha, int majorLineWidth, int majorLineColor,
                             int minorLineWidth, int minorLineColor, boolean showMinor) {
        this.rows = rows;
        this.cols = cols;
        this.alpha = alpha;
        this.majorLineWidth = majorLineWidth;
        this.majorLineColor = majorLineColor;
        this.minorLineWidth = minorLineWidth;
        this.minorLineColor = minorLineColor;
        this.showMinor = showMinor;
    }

    public int getRows() {
        return rows;
    }

    public int getCols() {
        return cols;
    }

    public int getAlpha() {
        return alpha;
    }

    public int getMajorLineWidth() {
        return majorLineWidth;
    }

    public int getMajorLineColor() {
        return majorLineColor;
    }

    public int getMinorLineWidth() {
        return minorLineWidth;
    }

    public int getMinorLineColor() {
        return minorLineColor;
    }

    public boolean isShowMinor() {
        return showMinor;
    }
}
