/*
 * Immutable carrier for a single int offset, set at construction.
 */
package velvitra.com.events;

public class OffsetHolder {
    private final int offset;

    public OffsetHolder(int offset) {
        this.offset = offset;
    }

    public int getOffset() {
        return offset;
    }
}
