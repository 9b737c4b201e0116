/*
 * Wraps one Measurement reference, stored and returned as the same reference with no null check.
 */
package velvitra.com.events;

import velvitra.com.Measurement;

public class TargetHolder {
    private final Measurement target;

    public TargetHolder(Measurement target) {
        this.target = target;
    }

    public Measurement getTarget() {
        return target;
    }
}
