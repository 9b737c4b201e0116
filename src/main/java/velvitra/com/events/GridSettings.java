package velvitra.com.events;

public class GridSettings {
    private final int colorAccuracy;
    private final int colorPriority;
    /**
     * Boxed, so it may be null; unboxing the result of getMergeColors then throws
     * NullPointerException.
     */
    private final Boolean mergeColors;
    private final int mergePasses;
    private final float mergeRange;
    private final Boolean mergeColorSpace;

    public GridSettings(int colorAccuracy, int colorPriority, Boolean mergeColors, int mergePasses, float mergeRange, boolean mergeColorSpace) {
        this.colorAccuracy = colorAccuracy;
        this.colorPriority = colorPriority;
        this.mergeColors = mergeColors;
        this.mergePasses = mergePasses;
        this.mergeRange = mergeRange;
        // The primitive argument is autoboxed here, so mergeColorSpace is never null.
        this.mergeColorSpace = mergeColorSpace;
    }

    public int getColorAccuracy() {
        return colorAccuracy;
    }

    public int getColorPriority() {
        return colorPriority;
    }

    public float getMergeRange() {
        return mergeRange;
    }

    public Boolean getMergeColorSpace() {
        return mergeColorSpace;
    }

    public Boolean getMergeColors() {
        return mergeColors;
    }

    public int getMergePasses() {
        return mergePasses;
    }
}
