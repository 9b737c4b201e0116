/*
 * Always carries the limit 15; the no-argument constructor cannot change it.
 */
package velvitra.com.events;

public class LimitDefault {
    private final int limit;

    public LimitDefault() {
        this.limit = 15;
    }

    public int getLimit() {
        return limit;
    }
}
