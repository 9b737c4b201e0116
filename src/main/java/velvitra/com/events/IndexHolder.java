/*
 * Immutable carrier for a single int index, set at construction.
 */
package velvitra.com.events;

public class IndexHolder {
    private final int index;

    public IndexHolder(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
