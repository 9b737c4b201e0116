/*
 * Mutable holder of the layout values returned by LayoutLoader; the loader builds it with defaults
 * and overwrites fields through the setters when a saved layout is found.
 */
package velvitra.com.render;

import android.graphics.PointF;

public class LayoutResult {

    boolean hasResolution;
    float viewResolution;
    PointF canvasSize;
    float aspectRatio;
    float rotation;
    int imageScale;
    boolean imageLocked;

    /**
     * Parameter order differs from field order: imageScale comes second, before viewResolution.
     * canvasSize is kept by reference, so later changes to the PointF show through.
     */
    public LayoutResult(boolean hasResolution, int imageScale, float viewResolution, PointF canvasSize, float aspectRatio, float rotation, boolean imageLocked) {
        this.hasResolution = hasResolution;
        this.viewResolution = viewResolution;
        this.canvasSize = canvasSize;
        this.aspectRatio = aspectRatio;
        this.rotation = rotation;
        this.imageScale = imageScale;
        this.imageLocked = imageLocked;
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    public int getImageScale() {
        return imageScale;
    }

    public float getRotation() {
        return rotation;
    }

    public PointF getCanvasSize() {
        return canvasSize;
    }

    public float getViewResolution() {
        return viewResolution;
    }

    /**
     * True only after LayoutLoader found a matching layout file; the loader sets it even if that
     * file failed to parse.
     */
    public boolean getHasResolution() {
        return hasResolution;
    }

    public boolean isImageLocked() { return imageLocked; }

    public void setHasResolution(boolean hasResolution) {
        this.hasResolution = hasResolution;
    }

    public void setImageLocked(boolean imageLocked) { this.imageLocked = imageLocked; }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void setImageScale(int imageScale) {
        this.imageScale = imageScale;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /**
     * Stores the given PointF by reference; a null from a failed layout read is accepted.
     */
    public void setCanvasSize(PointF canvasSize) {
        this.canvasSize = canvasSize;
    }

    public void setViewResolution(float viewResolution) {
        this.viewResolution = viewResolution;
    }

}
