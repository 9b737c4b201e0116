package velvitra.com.events;

public class ScaledFlags {
    /**
     * rotation is stored without a range check, so zero, negative or NaN pass through.
     */
    private final float rotation;
    private final boolean applyRotation;
    private final boolean acceptRotation;
    private final boolean updateRotation;
    private final boolean reopen;

    /**
     * Argument order is rotation, updateRotation, applyRotation, acceptRotation, reopen; the
     * differing field declaration order has no effect.
     */
    public ScaledFlags(float rotation, boolean updateRotation, boolean applyRotation, boolean acceptRotation, boolean reopen) {
        this.rotation = rotation;
        this.applyRotation = applyRotation;
        this.acceptRotation = acceptRotation;
        this.updateRotation = updateRotation;
        this.reopen = reopen;
    }

    public float getRotation() {
        return rotation;
    }

    public boolean isReopen() {
        return reopen;
    }

    public boolean isUpdateRotation() {
        return updateRotation;
    }

    public boolean isAcceptRotation() {
        return acceptRotation;
    }

    public boolean isApplyRotation() {
        return applyRotation;
    }
}
