/*
 * Plain mutable bean holding the image, its lock state and source type, its layout label, two zoom
 * snapshots, the drawn lines, an orientation and an order number. Only lockState, label and layers
 * start non-null. sourceType, imageUri and both zoom states stay null until set, so readers must
 * check them.
 */
package velvitra.com;

import android.net.Uri;

import java.util.ArrayList;

/**
 * State of the current image, kept in the retained ImageCacheFragment and saved with a layout.
 */
public class SceneInfo {
    // "source" or "locked"
    private String lockState = "source";
    // "color", "notan" or "palette"
    private String sourceType;
    private Uri imageUri;
    // layout file name, "" when none
    private String label = "";
    private ZoomState startZoom;
    private ZoomState endZoom;
    // index 0 is the landmark
    private ArrayList<PointPair> layers = new ArrayList<>();
    private int orientation;
    private int order;

    public String getLockState() {
        return lockState;
    }

    public void setLockState(String lockState) {
        this.lockState = lockState;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public ZoomState getStartZoom() {
        return startZoom;
    }

    public void setStartZoom(ZoomState startZoom) {
        this.startZoom = startZoom;
    }

    public ZoomState getEndZoom() {
        return endZoom;
    }

    public void setEndZoom(ZoomState endZoom) {
        this.endZoom = endZoom;
    }

    /**
     * Returns the live list, so adding to it changes this scene.
     */
    public ArrayList<PointPair> getLayers() {
        return layers;
    }

    public void setLayers(ArrayList<PointPair> layers) {
        // Replaces the list object, so a caller still holding the old list from getLayers no
        // longer sees this scene's lines.
        this.layers = layers;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
