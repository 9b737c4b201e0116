/*
 * Carries a popup's new x and y position as plain ints, fixed at construction.
 */
package velvitra.com.events;

public class PopupMovedEvent {
    private final int x;
    private final int y;

    public PopupMovedEvent(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
