/*
 * Immutable wrapper for one boolean enabled state, fixed at construction.
 */
package velvitra.com.events;

public class EnabledHolder {
    private final boolean enabled;

    public EnabledHolder(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
