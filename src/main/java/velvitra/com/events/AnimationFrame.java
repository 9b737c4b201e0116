/*
 * Immutable bundle of eight rendering parameters, all set together by one constructor and read
 * back through one getter each. Nothing is validated, clamped or derived, so every getter returns
 * exactly what the constructor received.
 */
package velvitra.com.events;

public class AnimationFrame {
    /**
     * levels has no range check, so zero or negative counts reach readers unchanged.
     */
    private final int levels;
    /**
     * The five float settings take any value, NaN and negatives included; nothing here clamps
     * them.
     */
    private final float blurRadius;
    private final float toneMin;
    private final float tintMax;
    private final int colorType;
    private final float customHue;
    private final float customSaturation;
    private final boolean showHalftones;

    /**
     * Positional order is levels, blurRadius, toneMin, tintMax, colorType, customHue,
     * customSaturation, showHalftones; adjacent floats swap silently.
     */
    public AnimationFrame(int levels, float blurRadius, float toneMin, float tintMax, int colorType, float customHue, float customSaturation, boolean showHalftones) {
        this.levels = levels;
        this.blurRadius = blurRadius;
        this.toneMin = toneMin;
        this.tintMax = tintMax;
        // colorType is stored unchecked, so any value reaches callers as given.
        this.colorType = colorType;
        this.customHue = customHue;
        this.customSaturation = customSaturation;
        this.showHalftones = showHalftones;
    }

    public float getBlurRadius() {
        return blurRadius;
    }

    public float getCustomHue() {
        return customHue;
    }

    public float getCustomSaturation() {
        return customSaturation;
    }

    public float getToneMin() {
        return toneMin;
    }

    public float getTintMax() {
        return tintMax;
    }

    public int getColorType() {
        return colorType;
    }

    public int getLevels() {
        return levels;
    }

    public boolean isShowHalftones() {
        return showHalftones;
    }
}
