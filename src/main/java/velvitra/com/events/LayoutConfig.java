package velvitra.com.events;

public class LayoutConfig {
    private final int width;
    private final int height;
    private final int left;
    private final int top;
    private final boolean visible;
    private final boolean enabled;
    private final int depth;
    private final int[] xs;
    private final int[] ys;
    private final int count;
    private final int mode;

    /**
     * Eleven positional arguments, seven of them int; the compiler cannot catch two ints passed in
     * swapped order.
     */
    public LayoutConfig(int width, int height, int left, int top, boolean visible, boolean enabled, int depth, int[] xs, int[] ys, int count, int mode) {
        this.width = width;
        this.height = height;
        this.left = left;
        this.top = top;
        this.visible = visible;
        this.enabled = enabled;
        this.depth = depth;
        // xs and ys are kept by reference, not copied, and count is not checked against their
        // lengths or each other.
        this.xs = xs;
        this.ys = ys;
        this.count = count;
        this.mode = mode;
    }

    public int[] getXs() {
        return xs;
    }

    public int getHeight() {
        return height;
    }

    public int getLeft() {
        return left;
    }

    public int getWidth() {
        return width;
    }

    public int getMode() {
        return mode;
    }

    public int getTop() {
        return top;
    }

    public int getCount() {
        return count;
    }

    public int[] getYs() {
        return ys;
    }

    public int getDepth() {
        return depth;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
