/*
 * Holds a colour as alpha plus hue in degrees and saturation and value in percent, and converts
 * from and to packed ARGB ints. colorToHsv does the RGB-to-HSV conversion. Every int result goes
 * through makeColor, which rebuilds RGB from the stored saturation and alpha with a hue and value
 * chosen by the caller. Shades, complements and rotations therefore keep the saturation and alpha.
 */
package velvitra.com.HSVchooser;

import android.graphics.Color;

/**
 * A colour as hue (degrees 0..360), saturation and value (both percent 0..100, HSV). Components
 * outside their range are clamped when a colour is made from them.
 */
public class HsvColor {

    private final int alpha;
    private final float hue;
    private final float saturation;
    private final float value;

    public HsvColor(int color) {
        float[] hsv = colorToHsv(color);
        // Alpha is taken from the int separately, because the HSV array from colorToHsv carries
        // none.
        alpha = Color.alpha(color);
        hue = hsv[0];
        saturation = hsv[1];
        value = hsv[2];
    }

    /**
     * hsv = {hue, saturation %, value %}; the colour is opaque.
     */
    public HsvColor(float[] hsv) {
        // The array has no alpha, so the colour is opaque; the components are stored unclamped and
        // are clamped only in makeColor.
        alpha = 255;
        hue = hsv[0];
        saturation = hsv[1];
        value = hsv[2];
    }

    /**
     * {hue 0..360, saturation %, value %} of a colour; greys have hue 0.
     */
    public static float[] colorToHsv(int color) {
        float red = Color.red(color) / 255f;
        float green = Color.green(color) / 255f;
        float blue = Color.blue(color) / 255f;
        float max = Math.max(red, Math.max(green, blue));
        float delta = max - Math.min(red, Math.min(green, blue));
        float hue = 0f;
        // A delta of 0 means a grey, where hue is undefined; hue stays 0.
        if (delta > 0f) {
            if (max == red) {
                // When red is the maximum, (green - blue) / delta lies in -1..1 sixths of the
                // circle. Orange 255,128,0 gives 60 × 128/255 ≈ 30.1 degrees.
                hue = 60f * ((green - blue) / delta);
            } else if (max == green) {
                hue = 60f * ((blue - red) / delta + 2f);
            } else {
                hue = 60f * ((red - green) / delta + 4f);
            }
            if (hue < 0f) {
                // Only the red branch can go negative: magenta 255,0,128 gives about -30.1, which
                // becomes 329.9.
                hue += 360f;
            }
        }
        // Black has max 0, so saturation is set to 0 to avoid dividing by zero.
        float saturation = max > 0f ? delta / max : 0f;
        return new float[]{hue, saturation * 100f, max * 100f};
    }

    public int toColor() {
        return makeColor(hue, value);
    }

    public int getRed() {
        // Each channel getter rebuilds the whole colour through makeColor and then extracts one
        // channel.
        return Color.red(toColor());
    }

    public int getGreen() {
        return Color.green(toColor());
    }

    public int getBlue() {
        return Color.blue(toColor());
    }

    public float getValue() {
        return value;
    }

    /**
     * This colour with another value (percent).
     */
    public int withValue(float percent) {
        return makeColor(hue, percent);
    }

    /**
     * The value at 70 %.
     */
    public int darker() {
        // Value 80 gives 56; hue, saturation and alpha stay the same.
        return makeColor(hue, value * 0.7f);
    }

    public int getComplementColor() {
        return rotateHue(180f);
    }

    public int rotateHue(float degrees) {
        return makeColor(hue + degrees, value);
    }

    /**
     * Whole degrees 0..359.
     */
    public int getHueIndex() {
        // Rounding can give 360, for example from 359.6, and the modulo turns it into 0.
        return Math.round(hue) % 360;
    }

    /**
     * Whole percent 0..100.
     */
    public int getSaturationIndex() {
        // An array-built colour is not clamped until makeColor, so this can exceed 100 for such a
        // colour.
        return Math.round(saturation);
    }

    /**
     * Whole percent 0..100.
     */
    public int getValueIndex() {
        return Math.round(value);
    }

    private int makeColor(float hueDegrees, float valuePercent) {
        // The double modulo maps any degree count, negatives included, into 0..360, then into
        // sectors of 60 degrees: -30 becomes 330, which is sector 5.5.
        float h = ((hueDegrees % 360f) + 360f) % 360f / 60f;
        // Saturation and value are clamped to 0..1 here, so withValue(150) or an out-of-range
        // array still gives valid channels.
        float s = Math.max(0f, Math.min(1f, saturation / 100f));
        float v = Math.max(0f, Math.min(1f, valuePercent / 100f));
        float chroma = v * s;
        // second rises and falls inside each 60 degree sector; at h 0.5 it is half the chroma.
        float second = chroma * (1f - Math.abs(h % 2f - 1f));
        float red = 0f;
        float green = 0f;
        float blue = 0f;
        // The whole sector number picks which channel gets the chroma and which gets second;
        // sector 5 falls to default.
        switch ((int) h) {
            case 0: red = chroma; green = second; break;
            case 1: red = second; green = chroma; break;
            case 2: green = chroma; blue = second; break;
            case 3: green = second; blue = chroma; break;
            case 4: red = second; blue = chroma; break;
            default: red = chroma; blue = second; break;
        }
        // m lifts all channels so that the largest equals v. Hue 0, saturation 100 and value 50
        // give chroma 0.5 and m 0, so red is 128 and green and blue are 0.
        float m = v - chroma;
        return Color.argb(alpha, Math.round((red + m) * 255f), Math.round((green + m) * 255f),
                Math.round((blue + m) * 255f));
    }
}
