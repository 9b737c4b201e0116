/*
 * Immutable holder of five selection and color settings, set once and read through getters. The
 * getter for hasSelection is named hasSelection rather than using an is prefix.
 */
package velvitra.com.events;

public class MixedSettings {
    private final boolean hasSelection;
    private final int colorSpread;
    private final boolean showSpread;
    private final boolean colorPicked;
    private final int pickedColor;

    /**
     * Order is hasSelection, colorSpread, showSpread, colorPicked, pickedColor. Any two of the
     * booleans, or the two ints, can trade places and still compile.
     */
    public MixedSettings(boolean hasSelection, int colorSpread, boolean showSpread, boolean colorPicked, int pickedColor) {
        this.hasSelection = hasSelection;
        this.colorSpread = colorSpread;
        this.showSpread = showSpread;
        this.colorPicked = colorPicked;
        this.pickedColor = pickedColor;
    }

    public boolean isShowSpread() {
        return showSpread;
    }

    public int getPickedColor() {
        return pickedColor;
    }

    public boolean hasSelection() {
        return hasSelection;
    }

    public int getColorSpread() {
        return colorSpread;
    }

    public boolean isColorPicked() {
        return colorPicked;
    }
}
