/*
 * Immutable wrapper for one boolean enabled value, shaped like EnabledHolder.
 */
package velvitra.com.events;

public class FlagHolder {
    private final boolean enabled;

    public FlagHolder(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
