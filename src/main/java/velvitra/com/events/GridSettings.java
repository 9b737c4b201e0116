package velvitra.com.events;

public class GridSettings {
    private final int columns;
    private final int rows;
    /**
     * Boxed, so it may be null; unboxing the result of getFirstFlag then throws
     * NullPointerException.
     */
    private final Boolean firstFlag;
    private final int spacing;
    private final float scale;
    private final Boolean secondFlag;

    public GridSettings(int columns, int rows, Boolean firstFlag, int spacing, float scale, boolean secondFlag) {
        this.columns = columns;
        this.rows = rows;
        this.firstFlag = firstFlag;
        this.spacing = spacing;
        this.scale = scale;
        // The primitive argument is autoboxed here, so secondFlag is never null.
        this.secondFlag = secondFlag;
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }

    public float getScale() {
        return scale;
    }

    public Boolean getSecondFlag() {
        return secondFlag;
    }

    public Boolean getFirstFlag() {
        return firstFlag;
    }

    public int getSpacing() {
        return spacing;
    }
}
