/*
 * Plain holder with no checks: zoom starts at 0 and center at null until set, and getCenter
 * returns the stored PointF itself, not a copy.
 */
package velvitra.com;

import android.graphics.PointF;

/**
 * A view's zoom and its centre in drawable-relative 0..1 coordinates.
 */
public class ZoomState {
    private float zoom;
    private PointF center;

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public PointF getCenter() {
        return center;
    }

    public void setCenter(PointF center) {
        this.center = center;
    }
}
