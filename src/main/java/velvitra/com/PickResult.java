/*
 * Immutable bundle for one pick: the ARGB colour, the ZoomState at the time of the pick, and the
 * pixel's coordinates.
 */
package velvitra.com;

import android.graphics.Point;

/**
 * A picked pixel: its colour, its bitmap coordinates and the view's zoom at the time.
 */
public class PickResult {

    private final int color;
    private final ZoomState zoomState;
    /**
     * Bitmap pixel coordinates, not view coordinates: the touch has already been mapped through
     * the inverse image matrix.
     */
    private final Point point;

    public PickResult(int color, ZoomState zoomState, Point point) {
        this.color = color;
        this.zoomState = zoomState;
        this.point = point;
    }

    public int getColor() {
        return color;
    }

    public ZoomState getZoomState() {
        return zoomState;
    }

    public Point getPoint() {
        return point;
    }
}
