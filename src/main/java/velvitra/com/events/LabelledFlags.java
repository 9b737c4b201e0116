/*
 * Pairs a text label with a boolean array. The array is stored and returned as the same reference,
 * so a write through either side shows in both.
 */
package velvitra.com.events;

public class LabelledFlags {
    private final String label;
    private final boolean[] flags;

    public LabelledFlags(String label, boolean[] flags) {
        this.label = label;
        this.flags = flags;
    }

    public boolean[] getFlags() {
        return flags;
    }

    public String getLabel() {
        return label;
    }
}
