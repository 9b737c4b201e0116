/*
 * Plain holder for one swatch: its color, Lab values, population, volume and share, each set and
 * read through accessors, with a comparator that orders swatches by share. setCapacity and
 * setLabels accept values but store nothing.
 */
package velvitra.com.palette;

import java.util.Comparator;

/**
 * Holds one extracted swatch. PaletteStore.addColors reads getColor as the packed color int.
 */
public class PaletteSwatch {

    /**
     * Ascending by share; equal shares, and any pair involving NaN, compare as 0.
     */
    public static final Comparator<PaletteSwatch> shareOrder = (lhs, rhs) -> {
        if (lhs.getShare() < rhs.getShare()) return -1;
        if (lhs.getShare() > rhs.getShare()) return 1;
        return 0;
    };

    private int color;
    private double[] lab;
    private int population;
    private int volume;
    /**
     * Public as well as settable, so it can change without going through setShare.
     */
    public float share;

    public int getColor() {
        return color;
    }

    public float getShare() {
        return share;
    }

    public int getVolume() {
        return volume;
    }

    public double[] getLab() {
        // Returns the stored array itself, so changes by the caller change the swatch.
        return lab;
    }

    public int getPopulation() {
        return population;
    }

    public void setColor(int i) {
        color = i;
    }

    public void setShare(float b) {
        share = b;
    }

    public void setVolume(int s) {
        volume = s;
    }

    public void setCapacity(int c) {
        // intentionally empty
    }

    public void setLab(double[] v) {
        lab = v;
    }

    public void setLabels(int[] l) {
        // intentionally empty
    }

    public void setPopulation(int r) {
        population = r;
    }

}
