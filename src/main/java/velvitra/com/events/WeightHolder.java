/*
 * Carries one float weight, set at construction and read through getWeight.
 */
package velvitra.com.events;

public class WeightHolder {
    private final float weight;

    public WeightHolder(int index, float weight) {
        this.weight = weight;
    }

    public float getWeight() {
        return weight;
    }
}
