/*
 * Immutable carrier for one int level, fixed at construction.
 */
package velvitra.com.events;

public class Level {
    private final int level;

    public Level(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
