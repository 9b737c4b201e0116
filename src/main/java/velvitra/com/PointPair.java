/*
 * The two endpoints of a line, fixed once built. The PointF objects are held as given, so changing
 * them elsewhere changes the line.
 */
package velvitra.com;

import android.graphics.PointF;

/**
 * A drawn line (landmark or measure). Gson writes and reads it inside SketchSettings.
 */
public class PointPair {
    private final PointF first;
    private final PointF second;

    public PointPair(PointF first, PointF second) {
        this.first = first;
        this.second = second;
    }

    public PointF getFirst() {
        return first;
    }

    public PointF getSecond() {
        return second;
    }
}
