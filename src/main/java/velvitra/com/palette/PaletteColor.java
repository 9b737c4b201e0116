/*
 * Wraps a packed color int with its hue, saturation and relative luminance, all computed once in
 * the constructor, plus two independent flags picked by a mode string. Hue and saturation come
 * from HsvColor.colorToHsv; luminance is scaled from 0..1 to 0..100. The four comparators truncate
 * these values to int before comparing, so colors differing only in the fraction sort as equal.
 */
package velvitra.com.palette;

import androidx.core.graphics.ColorUtils;

import java.util.Comparator;

import velvitra.com.HSVchooser.HsvColor;

public class PaletteColor {

    private int color;
    private float hue;
    private float saturation;
    private float luminance;
    private boolean deleted;
    private boolean filtered;

    PaletteColor (int c) {
        float[] hsv = HsvColor.colorToHsv(c);
        color = c;
        deleted = false;
        filtered = false;
        hue = hsv[0];
        saturation = hsv[1];
        // calculateLuminance gives 0 for black and 1 for white, so this stores 0 to 100.
        luminance = (float) ColorUtils.calculateLuminance(c) * 100;
    }

    private float getHue() {
        return hue;
    }


    private float getSaturation() {
        return saturation;
    }


    public int getColor () {
        return color;
    }


    /**
     * Hues 10.2 and 10.9 both truncate to 10 and compare equal.
     */
    public static final Comparator<PaletteColor> hueOrder = (lhs, rhs) -> {
        int h1 = (int) lhs.getHue();
        int h2 = (int) rhs.getHue();
        if (h1 > h2) return 1;
        if (h1 < h2) return -1;
        return 0;

    };


    public static final Comparator<PaletteColor> saturationOrder = (lhs, rhs) -> {
        int h1 = (int) lhs.getSaturation();
        int h2 = (int) rhs.getSaturation();
        if (h1 > h2) return 1;
        if (h1 < h2) return -1;
        return 0;

    };


    public static final Comparator<PaletteColor> luminanceOrder = (lhs, rhs) -> {
        int h1 = (int) lhs.getLuminance();
        int h2 = (int) rhs.getLuminance();
        if (h1 > h2) return 1;
        if (h1 < h2) return -1;
        return 0;

    };


    /**
     * Hues at or above 180 are folded to 360 - h, so 350 becomes 10 and sorts with hue 10, keeping
     * reds from both sides of 0 together; 180 stays 180.
     */
    public static final Comparator<PaletteColor> hueWrapOrder = (lhs, rhs) -> {
        int h1 = (int) lhs.getHue();
        int h2 = (int) rhs.getHue();

        if (h1 >= 180) h1 = 360 - h1;
        if (h2 >= 180) h2 = 360 - h2;

        if (h1 > h2) return 1;
        if (h1 < h2) return -1;

        return 0;
    };


    public float getLuminance() {
        return luminance;
    }


    /**
     * Only "delete" reads the deleted flag; any other mode string, such as "filter", reads
     * filtered.
     */
    public boolean isFlagged(String mode) {
        if (mode.equals("delete")) return deleted;
        return filtered;
    }


    /**
     * Same mode rule as isFlagged: any string other than "delete" sets the filtered flag.
     */
    public void setFlag(boolean b, String mode) {
        if (mode.equals("delete")) {
            deleted = b;
            return;
        }
        filtered = b;
    }

}
