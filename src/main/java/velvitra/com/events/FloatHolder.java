/*
 * Holds one float from the constructor; no setter exists, so it stays as given.
 */
package velvitra.com.events;

public class FloatHolder {
    private float value;

    public FloatHolder(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }
}
