/*
 * Immutable carrier for a single float ratio, set at construction.
 */
package velvitra.com.events;

public class Ratio {
    private final float ratio;

    public Ratio(float ratio) {
        this.ratio = ratio;
    }

    public float getRatio() {
        return ratio;
    }
}
