/*
 * Immutable carrier for a single int value, set at construction.
 */
package velvitra.com.events;

public class IntValue {
    private final int value;

    public IntValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
