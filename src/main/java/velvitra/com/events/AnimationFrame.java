package velvitra.com.events;

public class AnimationFrame {
    private final int index;
    private final float startX;
    private final float startY;
    private final float endX;
    private final int steps;
    private final float scaleX;
    private final float scaleY;
    private final boolean loop;

    /**
     * Positional order is index, startX, startY, endX, steps, scaleX, scaleY, loop; adjacent
     * floats swap silently.
     */
    public AnimationFrame(int index, float startX, float startY, float endX, int steps, float scaleX, float scaleY, boolean loop) {
        this.index = index;
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        // steps is stored unchecked, so zero or negative counts reach callers as given.
        this.steps = steps;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.loop = loop;
    }

    public float getStartX() {
        return startX;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public float getStartY() {
        return startY;
    }

    public float getEndX() {
        return endX;
    }

    public int getSteps() {
        return steps;
    }

    public int getIndex() {
        return index;
    }

    public boolean isLoop() {
        return loop;
    }
}
