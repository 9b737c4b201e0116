package velvitra.com.palette;

import java.util.Comparator;

/**
 * Holds one extracted swatch. PaletteStore.addColors reads getIndex as the packed color int, so
 * index carries a color rather than a position.
 */
public class PaletteSwatch {

    public static final Comparator<PaletteSwatch> brightnessOrder = (lhs, rhs) -> {
        if (lhs.getBrightness() < rhs.getBrightness()) return -1;
        if (lhs.getBrightness() > rhs.getBrightness()) return 1;
        return 0;
    };

    private int index;
    private double[] values;
    private int rank;
    private int cluster;
    public float brightness;

    public int getIndex() {
        return index;
    }

    public float getBrightness() {
        return brightness;
    }

    public int getCluster() {
        return cluster;
    }

    /**
     * Returns the stored array itself, so a caller that writes into it changes this swatch.
     */
    public double[] getValues() {
        return values;
    }

    public int getRank() {
        return rank;
    }

    public void setIndex(int i) {
        index = i;
    }

    public void setBrightness(float b) {
        brightness = b;
    }

    public void setCluster(int s) {
        cluster = s;
    }

    public void setCapacity(int c) {
        // intentionally empty
    }

    public void setValues(double[] v) {
        values = v;
    }

    public void setLabels(int[] l) {
        // intentionally empty
    }

    public void setRank(int r) {
        rank = r;
    }

}
