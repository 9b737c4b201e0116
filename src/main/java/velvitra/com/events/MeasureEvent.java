/*
 * Reports one measurement: a mode string, start and end points and a length. The PointF objects
 * are kept as given rather than copied, and since PointF has public mutable fields, later changes
 * to them show through getStart and getEnd.
 */
package velvitra.com.events;

import android.graphics.PointF;

public class MeasureEvent {
    private final String mode;
    private final PointF start;
    private final PointF end;
    private final float length;

    public MeasureEvent(String mode, PointF start, PointF end, float length) {
        this.mode = mode;
        this.start = start;
        this.end = end;
        this.length = length;
    }

    public String getMode() {
        return mode;
    }

    public PointF getStart() {
        return start;
    }

    public PointF getEnd() {
        return end;
    }

    public float getLength() {
        return length;
    }
}
