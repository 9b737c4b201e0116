/*
 * Immutable wrapper holding a single boolean flag, set at construction.
 */
package velvitra.com.events;

public class BoolHolder {
    private final boolean flag;

    public BoolHolder(boolean flag) {
        this.flag = flag;
    }

    public boolean isFlag() {
        return flag;
    }
}
