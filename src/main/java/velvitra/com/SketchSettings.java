/*
 * Flat bag of saved layout values, each one a private field with a getter and a setter and no
 * logic. Gson maps every field by its exact name, so renaming, retyping or removing a field
 * changes the JSON form and makes older saved layouts lose that value. A key missing from a file
 * leaves the field at its Java default of 0, false or null, and nothing here checks any value's
 * range.
 */
package velvitra.com;

import java.util.ArrayList;

import velvitra.com.palette.PaletteColor;

/**
 * A saved layout, written and read as JSON by Gson (render/LayoutTask, render/LayoutLoader).
 * The field names are the JSON names: they follow the setters, not the settings they carry.
 */
public class SketchSettings {
    /**
     * Floats and ints read from a file that lacks their key come back as 0, so callers must treat
     * 0 as possibly unset.
     */
    private float frameHeight;
    private float frameWidth;
    /**
     * Strings are null, not empty, when the key is missing.
     */
    private String title;
    /**
     * Booleans missing from a file read as false.
     */
    private boolean hidden;
    /**
     * Stored as a packed int and written by Gson as a plain number; opaque colours are negative
     * because of the alpha bits, so opaque black 0xFF000000 is -16777216.
     */
    private int color;
    private float canvasRotation;
    private float brightness;
    private float startCenterX;
    private float startCenterY;
    /**
     * An int field: Gson refuses a fractional JSON value such as 1.5 for it when reading.
     */
    private int maxSize;
    private float hue;
    private int stepCount;
    private int pageIndex;
    private float shadows;
    private float highlights;
    private float temperature;
    private float customToneLuminance;
    private float sharpness;
    private float blur;
    private int iterations;
    private int radius;
    private int inset;
    private int outset;
    private int depth;
    private int density;
    private int thickness;
    private int padding;
    private int layerIndex;
    /**
     * A null note is left out of the JSON by Gson's default settings, so it reads back as null,
     * not as text.
     */
    private String sketchNote;
    private int canvasWidth;
    private String photoStyle;
    private int brushSize;
    private int topMargin;
    private int leftMargin;
    private int bottomMargin;
    private int rightMargin;
    private int cropLeft;
    private int cropTop;
    private float strokeWidth;
    private float strokeSoftness;
    private boolean snapToGrid;
    /**
     * Gson writes each PointPair's two PointF objects through their fields. The list is null when
     * the key is missing, so callers need a null check before iterating.
     */
    private ArrayList<PointPair> pointPairs;
    private float zoomLevel;
    private float offsetX;
    private float offsetY;
    private int colorIndex;
    /**
     * The elements are PaletteColor objects stored field by field; like pointPairs, the list is
     * null when the key is missing.
     */
    private ArrayList<PaletteColor> filters;
    private boolean symmetric;
    private int sampleSize;
    private int edgeSize;
    private int frameCount;
    private int gapSize;
    private int anchorIndex;
    private int blendMode;
    private boolean visible;
    private boolean flipped;
    private int tileCount;
    /**
     * An int, unlike the float canvasRotation: an int is written without a decimal point, and a
     * fractional value in the file fails to read into it.
     */
    private int rotation;
    /**
     * A plain path string; nothing here checks that it exists.
     */
    private String outputPath;
    private String label;

    public float getFrameHeight() {
        return frameHeight;
    }

    public void setFrameHeight(float frameHeight) {
        this.frameHeight = frameHeight;
    }

    public float getFrameWidth() {
        return frameWidth;
    }

    public void setFrameWidth(float frameWidth) {
        this.frameWidth = frameWidth;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getCanvasRotation() {
        return canvasRotation;
    }

    public void setCanvasRotation(float canvasRotation) {
        this.canvasRotation = canvasRotation;
    }

    public float getBrightness() {
        return brightness;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public float getStartCenterX() {
        return startCenterX;
    }

    public void setStartCenterX(float startCenterX) {
        this.startCenterX = startCenterX;
    }

    public float getStartCenterY() {
        return startCenterY;
    }

    public void setStartCenterY(float startCenterY) {
        this.startCenterY = startCenterY;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public float getHue() {
        return hue;
    }

    public void setHue(float hue) {
        this.hue = hue;
    }

    public int getStepCount() {
        return stepCount;
    }

    public void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public float getShadows() {
        return shadows;
    }

    public void setShadows(float shadows) {
        this.shadows = shadows;
    }

    public float getHighlights() {
        return highlights;
    }

    public void setHighlights(float highlights) {
        this.highlights = highlights;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public float getCustomToneLuminance() {
        return customToneLuminance;
    }

    public void setCustomToneLuminance(float customToneLuminance) {
        this.customToneLuminance = customToneLuminance;
    }

    public float getSharpness() {
        return sharpness;
    }

    public void setSharpness(float sharpness) {
        this.sharpness = sharpness;
    }

    public float getBlur() {
        return blur;
    }

    public void setBlur(float blur) {
        this.blur = blur;
    }

    public int getIterations() {
        return iterations;
    }

    public void setIterations(int iterations) {
        this.iterations = iterations;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public int getInset() {
        return inset;
    }

    public void setInset(int inset) {
        this.inset = inset;
    }

    public int getOutset() {
        return outset;
    }

    public void setOutset(int outset) {
        this.outset = outset;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public int getDensity() {
        return density;
    }

    public void setDensity(int density) {
        this.density = density;
    }

    public int getThickness() {
        return thickness;
    }

    public void setThickness(int thickness) {
        this.thickness = thickness;
    }

    public int getPadding() {
        return padding;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public int getLayerIndex() {
        return layerIndex;
    }

    public void setLayerIndex(int layerIndex) {
        this.layerIndex = layerIndex;
    }

    public String getSketchNote() {
        return sketchNote;
    }

    public void setSketchNote(String sketchNote) {
        this.sketchNote = sketchNote;
    }

    public int getCanvasWidth() {
        return canvasWidth;
    }

    public void setCanvasWidth(int canvasWidth) {
        this.canvasWidth = canvasWidth;
    }

    public String getPhotoStyle() {
        return photoStyle;
    }

    public void setPhotoStyle(String photoStyle) {
        this.photoStyle = photoStyle;
    }

    public int getBrushSize() {
        return brushSize;
    }

    public void setBrushSize(int brushSize) {
        this.brushSize = brushSize;
    }

    public int getTopMargin() {
        return topMargin;
    }

    public void setTopMargin(int topMargin) {
        this.topMargin = topMargin;
    }

    public int getLeftMargin() {
        return leftMargin;
    }

    public void setLeftMargin(int leftMargin) {
        this.leftMargin = leftMargin;
    }

    public int getBottomMargin() {
        return bottomMargin;
    }

    public void setBottomMargin(int bottomMargin) {
        this.bottomMargin = bottomMargin;
    }

    public int getRightMargin() {
        return rightMargin;
    }

    public void setRightMargin(int rightMargin) {
        this.rightMargin = rightMargin;
    }

    public int getCropLeft() {
        return cropLeft;
    }

    public void setCropLeft(int cropLeft) {
        this.cropLeft = cropLeft;
    }

    public int getCropTop() {
        return cropTop;
    }

    public void setCropTop(int cropTop) {
        this.cropTop = cropTop;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public float getStrokeSoftness() {
        return strokeSoftness;
    }

    public void setStrokeSoftness(float strokeSoftness) {
        this.strokeSoftness = strokeSoftness;
    }

    public boolean isSnapToGrid() {
        return snapToGrid;
    }

    public void setSnapToGrid(boolean snapToGrid) {
        this.snapToGrid = snapToGrid;
    }

    /**
     * Returns the stored list itself, so changes to it show in the next save.
     */
    public ArrayList<PointPair> getPointPairs() {
        return pointPairs;
    }

    /**
     * Keeps the caller's list object rather than a copy, so later changes by the caller are saved
     * too.
     */
    public void setPointPairs(ArrayList<PointPair> pointPairs) {
        this.pointPairs = pointPairs;
    }

    public float getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(float zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public void setColorIndex(int colorIndex) {
        this.colorIndex = colorIndex;
    }

    /**
     * Like getPointPairs, this returns the live list, or null when none was set or read.
     */
    public ArrayList<PaletteColor> getFilters() {
        return filters;
    }

    public void setFilters(ArrayList<PaletteColor> filters) {
        this.filters = filters;
    }

    public boolean isSymmetric() {
        return symmetric;
    }

    public void setSymmetric(boolean symmetric) {
        this.symmetric = symmetric;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public void setSampleSize(int sampleSize) {
        this.sampleSize = sampleSize;
    }

    public int getEdgeSize() {
        return edgeSize;
    }

    public void setEdgeSize(int edgeSize) {
        this.edgeSize = edgeSize;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public int getGapSize() {
        return gapSize;
    }

    public void setGapSize(int gapSize) {
        this.gapSize = gapSize;
    }

    public int getAnchorIndex() {
        return anchorIndex;
    }

    public void setAnchorIndex(int anchorIndex) {
        this.anchorIndex = anchorIndex;
    }

    public int getBlendMode() {
        return blendMode;
    }

    public void setBlendMode(int blendMode) {
        this.blendMode = blendMode;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    public int getTileCount() {
        return tileCount;
    }

    public void setTileCount(int tileCount) {
        this.tileCount = tileCount;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
